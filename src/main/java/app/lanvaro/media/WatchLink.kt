package app.lanvaro.media

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Entrega de cookies celular → relógio por conexão direta.
 *
 * O celular manda o pacote de cookies num POST HTTP/1.1 cru direto para o
 * endereço IPv4 mostrado no relógio, sob um código de pareamento de 16
 * caracteres.
 *
 * Criptografia: AES-128-GCM com chave derivada do CÓDIGO (SHA-256). O
 * código não trafega — quem não o sabe não lê; quem altera qualquer byte
 * tem o pacote recusado pela tag de autenticação.
 *
 * Corpo: base64 de [12 nonce][ct+tag].
 */
object WatchLink {
    const val PATH = "/link"
    const val DEFAULT_PORT = 8090

    // Sem caracteres confundíveis (0, 1, I, L, O).
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    /**
     * 16 characters from 31 symbols give about 79 bits.
     */
    private const val CODE_LENGTH = 16
    private val random = SecureRandom()

    /** Código de pareamento: 16 caracteres sorteados de [ALPHABET]. */
    fun newCode(): String =
        (1..CODE_LENGTH).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /** Agrupa o código em blocos de 4 separados por hífen. */
    fun pretty(code: String): String =
        normalize(code).chunked(4).joinToString("-")

    /**
     * Uppercasing and dropping hyphens and spaces lets the pretty() form validate and derive the
     * same key.
     */
    fun normalize(code: String): String =
        code.uppercase().filter { it.isLetterOrDigit() }

    fun isValidCode(code: String): Boolean {
        val c = normalize(code)
        return c.length == CODE_LENGTH && c.all { it in ALPHABET }
    }

    private fun key(code: String): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("lanvaro-link:v1:${normalize(code)}".toByteArray())
        // The key is the first 16 bytes of SHA-256 over a prefixed, normalized code, which gives
        // AES-128. Both sides must use the same prefix, or open() returns null.
        return SecretKeySpec(digest.copyOf(16), "AES")
    }

    /** Cifra e autentica [plain] sob o código. AAD amarra ao caminho /link. */
    fun seal(code: String, plain: String): String {
        // A fresh random nonce is drawn on every call, because GCM must never reuse a nonce under
        // the same key.
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(code), GCMParameterSpec(128, nonce))
        // The AAD must match exactly in open(), so changing PATH makes every packet sealed under
        // the old value fail authentication.
        cipher.updateAAD(PATH.toByteArray())
        val sealed = cipher.doFinal(plain.toByteArray())
        return Base64.getEncoder().encodeToString(nonce + sealed)
    }

    /** Decifra e autentica o pacote; null com QUALQUER falha (código errado,
     *  byte alterado, formato ruim). */
    fun open(code: String, sealed: String): String? = runCatching {
        val data = Base64.getDecoder().decode(sealed.trim())
        // A valid packet needs at least 28 bytes: a 12-byte nonce plus a 16-byte tag.
        if (data.size < 12 + 16) return@runCatching null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(code), GCMParameterSpec(128, data, 0, 12))
        // This must be the same AAD that seal() uses.
        cipher.updateAAD(PATH.toByteArray())
        String(cipher.doFinal(data, 12, data.size - 12))
    }.getOrNull()

    /** Envia os cookies do celular pro relógio em host:port sob o código.
     *  Retorna o nome informado pelo relógio. */
    fun send(ctx: Context, host: String, code: String): String {
        require(isValidCode(code)) { "Código inválido. Confira as 16 letras/números no relógio." }
        val cookies = YoutubeAccount.exportCookies(ctx)
            ?: throw IllegalStateException("Entre com sua conta do YouTube neste celular primeiro.")
        val (targetHost, targetPort) = parseHost(host)
        val body = JSONObject()
            .put("cookies", cookies)
            .put("from", Build.MODEL ?: "")
            .toString()
        val payload = seal(code, body).toByteArray()

        Socket().use { socket ->
            socket.connect(InetSocketAddress(targetHost, targetPort), 8000)
            socket.soTimeout = 30000
            socket.getOutputStream().run {
                write(
                    ("POST $PATH HTTP/1.1\r\nHost: $targetHost:$targetPort\r\n" +
                        "Content-Type: text/plain\r\nContent-Length: ${payload.size}\r\n" +
                        "Connection: close\r\n\r\n").toByteArray()
                )
                write(payload)
                flush()
            }
            val response = readResponse(BufferedInputStream(socket.getInputStream()))
            val reply = runCatching { JSONObject(response.second) }.getOrNull()
            // A reply needs both status 200 and "ok": true to count as success.
            if (response.first == 200 && reply?.optBoolean("ok") == true) {
                return reply.optString("name")
            }
            throw IOException(
                reply?.optString("error")?.ifBlank { null }
                    ?: "O relógio recusou (${response.first})."
            )
        }
    }

    /** "192.168.0.20:8090" → (host, port). Usa [DEFAULT_PORT] quando a porta falta. */
    fun parseHost(raw: String): Pair<String, Int> {
        val cleaned = raw.trim().removePrefix("http://").removePrefix("https://")
            .substringBefore('/').substringBefore('#')
        val host = cleaned.substringBefore(':').trim()
        // With no colon, or a non-numeric port, this falls back to 8090.
        val port = cleaned.substringAfter(':', "").toIntOrNull() ?: DEFAULT_PORT
        require(host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) && port in 1..65535) {
            "Endereço inválido. Use o que aparece no relógio, ex.: 192.168.0.20:8090"
        }
        return host to port
    }

    /** Lê uma resposta HTTP/1.1 crua: (status, corpo). */
    private fun readResponse(input: InputStream): Pair<Int, String> {
        val headText = readHead(input) ?: throw IOException("Resposta vazia do relógio")
        // "HTTP/1.1 200 OK" gives 200; a missing or garbled status line gives 0, which never
        // passes the 200 check.
        val status = headText.lineSequence().firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: 0
        val length = header(headText, "content-length")?.toIntOrNull()
        // Without Content-Length, the body is read until the socket closes, which the request's
        // "Connection: close" asks for.
        val body = if (length != null) readExactly(input, length) else input.readBytes()
        return status to String(body)
    }

    /** Lê até o fim do cabeçalho (\r\n\r\n); null se a conexão fecha antes. */
    fun readHead(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        var matched = 0
        while (buffer.size() < 16384) {
            val next = input.read()
            if (next < 0) return null
            buffer.write(next)
            // The counter tracks progress through \r\n\r\n: it expects \r at steps 0 and 2 and \n
            // at steps 1 and 3, and any other byte resets it to 0.
            matched = if (next == '\r'.code && (matched == 0 || matched == 2) ||
                next == '\n'.code && (matched == 1 || matched == 3)
            ) matched + 1 else 0
            // ISO-8859-1 maps each byte to one char, so decoding the header never fails.
            if (matched == 4) return buffer.toString(Charsets.ISO_8859_1.name())
        }
        throw IOException("Cabeçalho grande demais")
    }

    fun header(head: String, name: String): String? =
        head.lineSequence().drop(1)
            .firstOrNull { it.substringBefore(':').trim().equals(name, true) }
            ?.substringAfter(':')?.trim()

    fun readExactly(input: InputStream, length: Int): ByteArray {
        require(length in 0..65536) { "Corpo grande demais" }
        val data = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(data, offset, length - offset)
            if (read < 0) throw IOException("Conexão interrompida")
            offset += read
        }
        return data
    }
}
