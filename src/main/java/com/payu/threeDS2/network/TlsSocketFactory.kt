/*
 * Wraps the default SSLContext's socket factory. Each createSocket overload delegates and then
 * restricts the new socket's protocols, while the cipher suites come unchanged from the delegate.
 */
package com.payu.threeDS2.network

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** The default TLS socket factory, with only TLS 1.2 and 1.3 enabled on its sockets. */
class TlsSocketFactory : SSLSocketFactory() {
    /**
     * Taken once, at construction, from the platform's default context.
     */
    private val delegate: SSLSocketFactory = SSLContext.getDefault().socketFactory

    /**
     * A socket that is not an SSLSocket is returned unchanged. Setting enabledProtocols throws
     * IllegalArgumentException on a platform that does not support one of the listed protocols.
     */
    private fun Socket.tls(): Socket = apply {
        (this as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.2", "TLSv1.3")
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * This overload wraps an already connected socket, and the protocols are limited on the
     * wrapper it returns.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).tls()

    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).tls()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).tls()

    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).tls()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).tls()
}
