// The camera box's SSH server (the camera box is not rebuilt here): takes the password login of
// machine.json's camera_ssh and answers a command with exit status 101 when an update is waiting
// for the camera (camera_ssh.update_found), else 0. Commands are recorded, never run.
package com.meltevia.stubs

import org.apache.sshd.server.SshServer
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.channel.ChannelSession
import java.io.InputStream
import java.io.OutputStream

object CameraSsh {
    val commands = java.util.Collections.synchronizedList(ArrayList<String>())

    fun start(port: Int) {
        val server = SshServer.setUpDefaultServer()
        server.host = "127.0.0.1"
        server.port = port
        server.keyPairProvider = SimpleGeneratorHostKeyProvider()
        server.setPasswordAuthenticator { user, password, _ ->
            val ssh = StandIn.data.getJSONObject("camera_ssh")
            user == ssh.getString("user") && password == ssh.getString("password")
        }
        server.setCommandFactory { _, command -> exit(command) }
        server.start()
    }

    private fun exit(command: String): Command = object : Command {
        private var callback: ExitCallback? = null
        override fun setInputStream(input: InputStream) {}
        override fun setOutputStream(out: OutputStream) {}
        override fun setErrorStream(err: OutputStream) {}
        override fun setExitCallback(callback: ExitCallback) {
            this.callback = callback
        }

        override fun start(channel: ChannelSession, env: Environment) {
            commands.add(command)
            callback!!.onExit(if (StandIn.data.getJSONObject("camera_ssh").optBoolean("update_found")) 101 else 0)
        }

        override fun destroy(channel: ChannelSession) {}
    }
}
