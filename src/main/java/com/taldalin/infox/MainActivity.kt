/*
 * Looks up a number typed by the user by sending a GET request to a remote worker service and
 * showing the reply. At start, onCreate fills a spinner with three built-in server names and a
 * matching list of paths. loadDynamicServers then asks the worker for a server list and version
 * info, replaces both lists in place and may show a blocking update dialog. Pressing fetch picks
 * the path at the selected spinner position, and fetchData joins the base URL, that path and the
 * number, then shows pretty-printed JSON in a card or an error toast. Network work runs on an IO
 * coroutine scope, and every view change switches back to the main thread with withContext.
 */
package com.taldalin.infox

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var spinnerServer: Spinner
    private lateinit var etNumber: EditText
    private lateinit var btnFetch: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var cardOutput: MaterialCardView
    private lateinit var tvOutput: TextView
    private lateinit var btnCopy: Button
    private lateinit var ivSupport: ImageView


    /**
     * Read from a JVM system property, falling back to the default when the property is unset.
     * Every request URL starts with this value, and the built-in paths begin with a slash, so a
     * trailing slash here would double it.
     */
    private val WORKER_BASE_URL = System.getProperty("infox.worker.url", "https://worker.lookup-service.example")
    
    /**
     * Compared as a Double with the server's latest_version using exact inequality. "1.10" parses
     * to 1.1 and matches, so no dialog appears. "1.2" does not match, and a missing value becomes
     * 0.1, so both show the dialog.
     */
    private val APP_VERSION = 1.1
    
    /**
     * Kept parallel to the spinner adapter's list: the name at position i selects the path at
     * index i. loadDynamicServers replaces both lists together on the main thread.
     */
    private var serverPaths = mutableListOf<String>()

    // Requests run in this scope; it is cancelled when the activity is destroyed, so a late answer
    // never reaches a dead screen.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        spinnerServer = findViewById(R.id.spinner_server)
        etNumber = findViewById(R.id.et_number)
        btnFetch = findViewById(R.id.btn_fetch)
        progressBar = findViewById(R.id.progress_bar)
        cardOutput = findViewById(R.id.card_output)
        tvOutput = findViewById(R.id.tv_output)
        btnCopy = findViewById(R.id.btn_copy)
        ivSupport = findViewById(R.id.iv_support)
 
        // This list is the adapter's own backing list. It is passed to loadDynamicServers so it
        // can be cleared and refilled in place before notifyDataSetChanged.
        val defaultServers = mutableListOf("Server 1 (Fastest)", "Server 2 (Backup)", "Server 3 (Alternative)")
        serverPaths = mutableListOf("/server-1/number=", "/server-2/number=", "/server-3/number=")
        
        val adapter = ArrayAdapter(this, R.layout.spinner_item, defaultServers)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerServer.adapter = adapter


        // Returns at once. Until the request finishes, or if it fails, the built-in names and
        // paths stay in use.
        loadDynamicServers(adapter, defaultServers)


        btnFetch.setOnClickListener {
            val number = etNumber.text.toString().trim()
            val serverIndex = spinnerServer.selectedItemPosition

            // Only the length is checked, so "12345 67890" (eleven characters with a space)
            // passes, and letters are not rejected. The text is appended to the URL exactly as
            // typed.
            if (number.length < 10) {
                Toast.makeText(this, "Please enter a valid 10-digit number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The fallback builds a path from the position, so position 3 gives
            // "/server-4/number=". With nothing selected the spinner reports -1, which gives
            // "/server-0/number=".
            val path = if (serverIndex >= 0 && serverIndex < serverPaths.size) {
                serverPaths[serverIndex]
            } else {
                "/server-${serverIndex + 1}/number="
            }
            fetchData(path, number)
        }


        btnCopy.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the output view's current text as it stands, which is the pretty-printed form
            // shown in the card.
            val clip = ClipData.newPlainText("API Result", tvOutput.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
        }

ivSupport.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://site.brand-home.example/"))
            startActivity(browserIntent)
        }
    }

    /**
     * The scope is a field, so it cannot launch again once cancelled. A recreated activity gets a
     * new instance with a fresh scope.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }


    /**
     * Expects a JSON object with an optional "servers" array of objects, each holding "name" and
     * "path", plus "latest_version" and "update_url". Only a 2xx response is read; other statuses
     * and any exception leave the spinner unchanged. If any entry lacks name or path, getString
     * throws and the whole new list is dropped. The update check runs before the list is parsed,
     * so the dialog can already be showing when that happens.
     */
    private fun loadDynamicServers(adapter: ArrayAdapter<String>, list: MutableList<String>) {
        scope.launch {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("$WORKER_BASE_URL/servers")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("X-App-Secret", "YOUR_APP_SECRET")
                // Only the connect timeout is set; the read timeout keeps its default.
                connection.connectTimeout = 10000
                
                val status = connection.responseCode
                if (status in 200..299) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()
                    
                    val jsonResponse = JSONObject(response)
                    val serversArray = jsonResponse.optJSONArray("servers")
                    
                    val latestVersionStr = jsonResponse.optString("latest_version", "0.1")
                    val latestVersion = latestVersionStr.toDoubleOrNull() ?: 0.1
                    val updateUrl = jsonResponse.optString("update_url", "https://site.brand-home.example/")
                    
                    // Any version other than this build's prompts the blocking update dialog
                    withContext(Dispatchers.Main) {
                        if (latestVersion != APP_VERSION) {
                            showUpdateDialog(latestVersionStr, updateUrl)
                        }
                    }
                    
                    // An absent or empty array keeps the current entries instead of emptying the
                    // spinner.
                    if (serversArray != null && serversArray.length() > 0) {
                        val newNames = mutableListOf<String>()
                        val newPaths = mutableListOf<String>()
                        
                        for (i in 0 until serversArray.length()) {
                            val serverObj = serversArray.getJSONObject(i)
                            newNames.add(serverObj.getString("name"))
                            newPaths.add(serverObj.getString("path"))
                        }
                        
                        // Both lists are changed on the main thread, the same thread where the
                        // click handler reads serverPaths, so a tap never sees names and paths out
                        // of step.
                        withContext(Dispatchers.Main) {
                            list.clear()
                            list.addAll(newNames)
                            serverPaths.clear()
                            serverPaths.addAll(newPaths)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
        }
    }

    private fun fetchData(path: String, number: String) {
        // View state is set before the coroutine starts, so a second tap cannot start another
        // request. The success branch and the exception branch both re-enable the button and hide
        // the progress bar.
        btnFetch.isEnabled = false
        progressBar.visibility = View.VISIBLE
        cardOutput.visibility = View.GONE

        scope.launch {
            try {
                val url = URL("$WORKER_BASE_URL$path$number")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("X-App-Secret", "YOUR_APP_SECRET")
                connection.connectTimeout = 30000
                connection.readTimeout = 30000

                val responseCode = connection.responseCode
                // Error responses are read too, so their body can appear in the error toast.
                val reader = if (responseCode in 200..299) {
                    BufferedReader(InputStreamReader(connection.inputStream))
                } else {
                    BufferedReader(InputStreamReader(connection.errorStream))
                }

                val responseStr = StringBuilder()
                try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Each line gets a trailing newline. The trim below removes the last
                        // newline and any surrounding whitespace.
                        responseStr.append(line).append("\n")
                    }
                } finally {
                    reader.close()
                    connection.disconnect()
                }

                val rawOutput = responseStr.toString().trim()


                // Pretty-print JSON when possible, otherwise show the raw text
                val formattedOutput = try {
                    // Only the first character picks the parser. A body such as "[1,2" fails to
                    // parse and falls back to the raw text. toString(4) indents each nested level
                    // by four spaces.
                    if (rawOutput.startsWith("[")) {
                        JSONArray(rawOutput).toString(4)
                    } else if (rawOutput.startsWith("{")) {
                        JSONObject(rawOutput).toString(4)
                    } else {
                        rawOutput
                    }
                } catch (e: Exception) {
                    rawOutput
                }

                withContext(Dispatchers.Main) {
                    // A 2xx status shows the card. Any other status puts the formatted body in a
                    // long toast, and the card stays hidden from before the request.
                    if (responseCode in 200..299) {
                        tvOutput.text = formattedOutput
                        cardOutput.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this@MainActivity, "Error: $formattedOutput", Toast.LENGTH_LONG).show()
                    }
                    progressBar.visibility = View.GONE
                    btnFetch.isEnabled = true
                }
            } catch (e: Exception) {
                // Reached for a malformed URL, a timeout or an I/O error. If e.message is null,
                // the string template prints "null".
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Failed to connect: ${e.message}", Toast.LENGTH_LONG).show()
                    progressBar.visibility = View.GONE
                    btnFetch.isEnabled = true
                }
            }
        }
    }


    /**
     * Builds indented "Key: value" lines by recursion, adding two spaces of indent per nested
     * level. Object items in an array recurse; other items become bullets. Keys are split on
     * underscores and each word is capitalized. For example, {"tags":["a","b"]} at indent "" gives
     * "Tags:\n  • a\n  • b\n". Key order follows JSONObject.keys().
     */
    private fun formatJsonToReadableText(json: JSONObject, indent: String = ""): String {
        val sb = StringBuilder()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)


            val displayKey = key.split("_").joinToString(" ") { it.capitalize() }

            if (value is JSONObject) {
                sb.append("$indent$displayKey:\n")
                sb.append(formatJsonToReadableText(value, "$indent  "))
            } else if (value is JSONArray) {
                sb.append("$indent$displayKey:\n")
                for (i in 0 until value.length()) {
                    val item = value.get(i)
                    if (item is JSONObject) {
                        sb.append(formatJsonToReadableText(item, "$indent  "))
                        sb.append("\n")
                    } else {
                        sb.append("$indent  • $item\n")
                    }
                }
            } else {
                sb.append("$indent$displayKey: $value\n")
            }
        }
        return sb.toString()
    }
 /**
  * Called on the main thread from loadDynamicServers. The dialog cannot be cancelled, so back
  * presses and outside taps do not close it. Its single button opens the given URL and then
  * finishes this activity, so the user cannot go on using this screen.
  */
 fun showUpdateDialog(newVersion: String, url: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Available")
        builder.setMessage("A new version ($newVersion) of NUMBER LOOKUP is available. Please update to continue using the app.")
        builder.setCancelable(false)
        builder.setPositiveButton("Official Website") { _, _ ->
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
            finish()
        }
        val dialog = builder.create()
        dialog.show()

}
        }
