// The host driver (the tablet is not rebuilt here; Robolectric is the device): starts the
// stand-ins, launches the app as its launcher would, keeps the main looper in step with real time,
// starts the activities and services the app asks for, and prints what is on the screen.
package com.meltevia.stubs

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.PrintStream
import java.time.Duration

class Host(private val out: PrintStream = System.out) {
    val app = RuntimeEnvironment.getApplication()!!
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var lastScreen = ""
    private var toasts = 0
    private var reboots = 0
    private var clock = System.nanoTime()
    private val paused = HashSet<ActivityController<out Activity>>()
    /** Intents the app sent outside itself (system settings screens and the like). */
    val opened = ArrayList<Intent>()

    val activity: Activity? get() = activities.lastOrNull()?.get()

    /** Starts the stand-ins and the app; device changes the device's state before the launch. */
    fun start(device: (android.app.Application) -> Unit = {}) {
        StandIn.start()
        Device.prepare(app)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        device(app)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, "com.meltevia.loadcell.Activities.SplashActivity")
        launch(launcher)
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        activities.lastOrNull()?.let { if (paused.add(it)) it.pause() }
        activities.add(Robolectric.buildActivity(cls, intent).setup())
        out.println("[activity started] " + cls.simpleName)
    }

    /** Ends the app: every activity is destroyed and every service stopped. */
    fun stop() {
        activities.reversed().forEach {
            if (!paused.remove(it)) it.pause()
            it.stop().destroy()
        }
        activities.clear()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** Runs the app for the real time passed since the last step. */
    fun step() {
        val now = System.nanoTime()
        val elapsed = Duration.ofNanos(now - clock)
        clock = now
        shadowOf(Looper.getMainLooper()).idleFor(elapsed)
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) launch(intent) else {
                opened.add(intent)
                activities.lastOrNull()?.let { if (paused.add(it)) it.pause() }
                out.println("[opened] " + (intent.action ?: intent.component) + (intent.data?.let { " $it" } ?: ""))
            }
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create() }
            controller.startCommand(0, 1)
            out.println("[service started] $name")
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()?.let { out.println("[service stopped] ${intent.component!!.className}") }
        }
        activities.filter { it.get().isFinishing }.forEach {
            if (!paused.remove(it)) it.pause()
            it.stop().destroy()
            activities.remove(it)
        }
        activities.lastOrNull()?.let { if (opened.isEmpty() && paused.remove(it)) it.resume() }
        val reboots = shadowOf(app.getSystemService(android.os.PowerManager::class.java)).timesRebooted
        if (reboots > this.reboots) {
            this.reboots = reboots
            out.println("[device] reboot asked for")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            out.println("[toast] " + ShadowToast.getTextOfLatestToast())
        }
        val screen = screen()
        if (screen != lastScreen) {
            lastScreen = screen
            out.println(screen)
        }
    }

    /** Runs the app for the given real time. */
    fun run(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            step()
            Thread.sleep(20)
        }
        step()
    }

    /** Runs the app until the condition holds; false if it does not within the time. */
    fun runUntil(seconds: Double, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            step()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Every visible view with an id, in the top activity and the dialog shown: id, type, text. */
    fun screen(): String {
        val lines = ArrayList<String>()
        activity?.let { lines.add("== " + it.javaClass.simpleName); list(it.window.decorView, lines) }
        dialog?.let { d ->
            lines.add("== dialog")
            list(d.window!!.decorView, lines, true)
        }
        return lines.joinToString("\n")
    }

    /** inDialog: only the dialog's texts, with its unnamed text field as "input". */
    private fun list(view: View, lines: MutableList<String>, inDialog: Boolean = false) {
        if (!view.isShown) return
        if (inDialog && view is TextView) {
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else if (view is EditText) "input" else "-"
            lines.add("  $name  ${view.javaClass.simpleName}  \"${view.text.toString().replace("\n", " ")}\"")
        } else if (!inDialog && view.id != View.NO_ID && view.id > 0) {
            val name = try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null }
            if (name != null && !name.startsWith("action_bar") && name != "content" && name != "decor_content_parent") {
                val text = (view as? TextView)?.text?.toString()?.replace("\n", " ")
                lines.add("  $name  ${view.javaClass.simpleName}" + (text?.let { "  \"$it\"" } ?: ""))
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) list(view.getChildAt(i), lines, inDialog)
    }

    /** The visible view with this id name, in the dialog first; "input" is the dialog's text field. */
    fun find(name: String): View? {
        if (name == "input") return dialog?.window?.decorView?.let { firstEditText(it) }
        val roots = listOfNotNull(dialog?.window?.decorView, activity?.window?.decorView)
        for (root in roots) {
            for (pkg in listOf(app.packageName, "android")) {
                val id = app.resources.getIdentifier(name, "id", pkg)
                if (id != 0) root.findViewById<View>(id)?.takeIf { it.isShown }?.let { return it }
            }
        }
        // no such id: the clickable view around a visible text, such as a row of a list
        for (root in roots) withText(root, name)?.let { return clickable(it) }
        // or a row further down a list, scrolled into view
        for (root in roots) for (list in lists(root)) for (pos in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(pos)
            step()
            withText(root, name)?.let { return clickable(it) }
        }
        return null
    }

    private fun clickable(view: View): View = if (view.isClickable || view.parent !is View) view else clickable(view.parent as View)

    private fun lists(view: View): List<android.support.v7.widget.RecyclerView> = when {
        !view.isShown -> emptyList()
        view is android.support.v7.widget.RecyclerView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun withText(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) withText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun firstEditText(view: View): EditText? {
        if (view is EditText && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) firstEditText(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The view, waiting up to a second for it to be drawn. */
    private fun await(name: String): View? = find(name) ?: if (runUntil(1.0) { find(name) != null }) find(name) else null

    fun tap(name: String) {
        val view = await(name) ?: throw IllegalArgumentException("no visible view $name")
        view.performClick()
        step()
    }

    fun type(name: String, text: String) {
        val view = await(name) as? EditText ?: throw IllegalArgumentException("no visible text field $name")
        view.requestFocus()
        view.setText(text)
        step()
    }

    /** Back: closes the dialog, or leaves the other app's screen, or goes to the activity. */
    fun back() {
        val d = dialog
        if (d != null) d.onBackPressed()
        else if (opened.isNotEmpty()) opened.clear()
        else activity?.onBackPressed()
        step()
    }

    fun shot(file: File) {
        val root = (dialog?.window ?: activity!!.window).decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("[shot] $file ${bitmap.width}x${bitmap.height}")
    }

    /** The command loop of the start command: commands come from stdin, one a line. */
    fun repl(input: java.io.BufferedReader) {
        val commands = java.util.concurrent.LinkedBlockingQueue<String>()
        Thread {
            while (true) commands.put(input.readLine() ?: "quit")
        }.apply { isDaemon = true }.start()
        start()
        while (true) {
            step()
            val line = commands.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line.isEmpty()) continue
            val parts = line.split(" ", limit = 3)
            try {
                when (parts[0]) {
                    "tap" -> tap(line.substringAfter(" "))
                    "type" -> type(parts[1], parts.getOrElse(2) { "" })
                    "back" -> back()
                    "wait" -> run(parts[1].toDouble())
                    "screen" -> out.println(screen())
                    "card" -> StandIn.tapCard(parts[1])
                    "home" -> activity?.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
                    "crash" -> Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), IllegalStateException("crash asked by the host"))
                    "clock" -> java.util.TimeZone.setDefault(java.util.SimpleTimeZone(((parts[1].toInt() - java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY) + 36) % 24 - 12) * 3600000, "host"))
                    "shot" -> shot(File(parts[1]))
                    "quit" -> return stop()
                    else -> out.println("[?] commands: tap <id>, type <id> <text>, back, wait <seconds>, screen, shot <file.png>, card <number>, home, boot, crash, clock <hour>, quit")
                }
            } catch (e: Exception) {
                out.println("[error] " + e.message)
            }
        }
    }
}
