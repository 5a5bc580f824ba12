package com.meltevia.loadcell.Utils

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import timber.log.Timber

/**
 * Runs a command on another machine over SSH (password login). Blocking. The port is 22 unless the
 * setting ssh.port names another.
 */
object sshClient {

    /** Returns the command's exit status, or -1 when the machine cannot be reached. */
    fun deployToMachine(host: String, user: String, password: String, command: String): Int {
        val session = JSch().getSession(user, host, System.getProperty("ssh.port", "22").toInt())
        return try {
            session.setPassword(password)
            session.setConfig("StrictHostKeyChecking", "no")
            session.connect(10000)
            val channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(command)
            channel.connect(10000)
            while (!channel.isClosed) {
                Thread.sleep(200)
            }
            channel.disconnect()
            channel.exitStatus
        } catch (e: Exception) {
            Timber.e(e, "ssh to $host failed")
            -1
        } finally {
            session.disconnect()
        }
    }
}
