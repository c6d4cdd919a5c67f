/*
 * A small stand-in EST server (RFC 7030) for trying and testing Visual EST. It is NOT a real CA:
 * no real EST server can be installed here, so this one makes its own CA in memory at start and
 * answers the calls the client makes (cacerts, simpleenroll, simplereenroll, with or without a
 * CA label) over HTTPS (TLS 1.2) on localhost, with optional HTTP Basic authentication and TLS
 * client certificates issued by its CA. Every answer is made from the request with Bouncy Castle;
 * nothing is written to disk except the CA certificate that main() saves as a trust-anchors file.
 *
 * Start, in the project folder: mvn -q -B test-compile exec:java -Dexec.args="8443 estuser estpass"
 * (arguments: port [user password]; without user and password there is no HTTP authentication)
 *
 * The HTTP/1.1 exchange is written here on a JSSE SSLServerSocket (one request per connection, as
 * the Bouncy Castle EST client sends "Connection: close"), because the tests compile this folder
 * into the application's module, which does not read the jdk.httpserver module.
 */
package eststub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * The EST server stand-in: an HTTPS server on 127.0.0.1 with its own in-memory CA.
 */
public class EstServerStandIn {
	/** The realm of the HTTP Basic authentication (Bouncy Castle's HttpAuth compares it when given one). */
	public static final String REALM = "estrealm";

	private static final String EST_PATH = "/.well-known/est/";
	private static final String PKCS7_MIME = "application/pkcs7-mime";
	private static final int READ_TIMEOUT_MILLIS = 30_000;
	private static final int MAX_BODY_BYTES = 1 << 20;

	private final SecureRandom random = new SecureRandom();
	private final String user;
	private final String password;
	private final KeyPair caKeyPair;
	private final X509CertificateHolder caCertificate;
	private final SSLServerSocket serverSocket;
	private final ExecutorService executor;

	/** One parsed request and the answer to it. */
	private static class Exchange {
		String method;
		String path;
		final Map<String, String> headers = new HashMap<>();
		byte[] body;
		int status;
		String contentType;
		boolean base64;
		String wwwAuthenticate;
		byte[] responseBody = new byte[0];
	}

	private EstServerStandIn(int port, String user, String password) throws Exception {
		// HTTP authentication only when both are given
		this.user = (user != null && password != null) ? user : null;
		this.password = password;
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}

		caKeyPair = generateRsaKeyPair();
		X500Name caName = new X500Name("CN=Visual EST Stand-in CA,O=Visual EST Test");
		SubjectPublicKeyInfo caKeyInfo = SubjectPublicKeyInfo.getInstance(caKeyPair.getPublic().getEncoded());
		X509v3CertificateBuilder caBuilder = newBuilder(caName, caName, caKeyInfo, 10);
		caBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		caBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		caBuilder.addExtension(Extension.subjectKeyIdentifier, false,
				new BcX509ExtensionUtils().createSubjectKeyIdentifier(caKeyInfo));
		caCertificate = sign(caBuilder);

		KeyPair tlsKeyPair = generateRsaKeyPair();
		SubjectPublicKeyInfo tlsKeyInfo = SubjectPublicKeyInfo.getInstance(tlsKeyPair.getPublic().getEncoded());
		X509v3CertificateBuilder tlsBuilder = newBuilder(caName, new X500Name("CN=localhost"), tlsKeyInfo, 1);
		addCaIssuedExtensions(tlsBuilder, tlsKeyInfo);
		tlsBuilder.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		tlsBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		tlsBuilder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.dNSName, "localhost"),
						new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509CertificateHolder tlsCertificate = sign(tlsBuilder);

		serverSocket = (SSLServerSocket) createSslContext(tlsKeyPair.getPrivate(), tlsCertificate)
				.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		SSLParameters sslParameters = serverSocket.getSSLParameters();
		// TLS 1.2 only: the tls-unique channel binding of Proof of Possession exists only up to 1.2
		sslParameters.setProtocols(new String[] { "TLSv1.2" });
		// Asked for, not required: a client without a certificate can still connect
		sslParameters.setWantClientAuth(true);
		serverSocket.setSSLParameters(sslParameters);

		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "est-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		executor.execute(this::acceptConnections);
	}

	/**
	 * Starts the stand-in on 127.0.0.1.
	 *
	 * @param port     the port, 0 for any free one
	 * @param user     the HTTP Basic user, null for no HTTP authentication
	 * @param password the HTTP Basic password, null for no HTTP authentication
	 * @return the running stand-in
	 * @throws Exception when the CA or the server socket cannot be made
	 */
	public static EstServerStandIn start(int port, String user, String password) throws Exception {
		return new EstServerStandIn(port, user, password);
	}

	/**
	 * @return the port the stand-in listens on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * @return the certificate of the stand-in's CA (the trust anchor of its TLS certificate)
	 */
	public X509CertificateHolder getCaCertificate() {
		return caCertificate;
	}

	/**
	 * Stops the server.
	 */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		executor.shutdownNow();
	}

	/**
	 * Starts the stand-in from the command line: port [user password]; runs until killed.
	 *
	 * @param args port, then optionally user and password
	 * @throws Exception when it cannot start
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1 && args.length != 3) {
			System.err.println("Usage: EstServerStandIn <port> [<user> <password>]");
			System.exit(2);
		}
		EstServerStandIn standIn = start(Integer.parseInt(args[0]), args.length == 3 ? args[1] : null,
				args.length == 3 ? args[2] : null);

		Path caFile = Paths.get(System.getProperty("java.io.tmpdir"), "est-stand-in-ca-" + standIn.getPort() + ".pem");
		try (Writer writer = Files.newBufferedWriter(caFile, StandardCharsets.US_ASCII);
				JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
			pemWriter.writeObject(standIn.caCertificate);
		}

		System.out.println("EST server stand-in (not a real CA) listening on https://localhost:" + standIn.getPort()
				+ EST_PATH);
		System.out.println("Type into Visual EST:");
		System.out.println("  EST server:         localhost");
		System.out.println("  Port:               " + standIn.getPort());
		System.out.println("  CA label:           any, or leave it empty");
		if (standIn.user != null) {
			System.out.println("  HTTP auth user:     " + standIn.user);
			System.out.println("  HTTP auth password: " + standIn.password);
			System.out.println("  HTTP auth realm:    " + REALM);
		} else {
			System.out.println("  HTTP auth:          off (start with <port> <user> <password> to switch it on)");
		}
		System.out.println("  Trust anchors file: " + caFile.toAbsolutePath());
		System.out.println("Re-enrollment needs a client certificate issued by this CA (e.g. the enrolled one).");
		System.out.println("Stop it with Ctrl+C.");
		Thread.currentThread().join();
	}

	private void acceptConnections() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				executor.execute(() -> serve((SSLSocket) socket));
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.out.println("accept failed: " + e);
				}
			}
		}
	}

	private void serve(SSLSocket socket) {
		try (socket) {
			socket.setSoTimeout(READ_TIMEOUT_MILLIS);
			socket.startHandshake();
			X509Certificate clientCertificate = getClientCertificate(socket);
			InputStream in = socket.getInputStream();
			Exchange exchange = readRequest(in);
			if (exchange == null) {
				return;
			}
			String[] credentials = parseBasicAuthorization(exchange.headers.get("authorization"));
			try {
				answer(exchange, clientCertificate, credentials);
			} catch (Exception e) {
				setText(exchange, 500, "Stand-in error: " + e);
			}
			writeResponse(socket.getOutputStream(), exchange);
			System.out.println(exchange.method + " " + exchange.path + " client-cert="
					+ (clientCertificate == null ? "none" : clientCertificate.getSubjectX500Principal().getName())
					+ " auth-user=" + (credentials == null ? "none" : credentials[0]) + " status=" + exchange.status);
		} catch (SocketException e) {
			// the peer went away
		} catch (IOException | RuntimeException e) {
			System.out.println("connection from " + socket.getInetAddress() + " failed: " + e);
		}
	}

	private void answer(Exchange exchange, X509Certificate clientCertificate, String[] credentials) throws Exception {
		String operation = null;
		if (exchange.path.startsWith(EST_PATH)) {
			// /.well-known/est/<operation> or /.well-known/est/<label>/<operation>
			String[] segments = exchange.path.substring(EST_PATH.length()).split("/", -1);
			// Any label is accepted and ignored, and one CA answers for every label, whereas an
			// RFC 7030 server with several CAs picks the CA by its label.
			if (segments.length == 1 || (segments.length == 2 && !segments[0].isEmpty())) {
				operation = segments[segments.length - 1];
			}
		}

		if ("cacerts".equals(operation)) {
			if ("GET".equals(exchange.method)) {
				setPkcs7(exchange, PKCS7_MIME, caCertificate);
			} else {
				setText(exchange, 405, "Use GET for cacerts.");
			}
		} else if ("simpleenroll".equals(operation) || "simplereenroll".equals(operation)) {
			if (!"POST".equals(exchange.method)) {
				setText(exchange, 405, "Use POST for " + operation + ".");
			} else if ("simplereenroll".equals(operation) && clientCertificate == null) {
				setText(exchange, 403, "Re-enrollment needs a TLS client certificate issued by this CA.");
			} else if (user != null && clientCertificate == null
					&& (credentials == null || !user.equals(credentials[0]) || !password.equals(credentials[1]))) {
				// No body: Bouncy Castle's HttpAuth closes this answer unread, which fails when a body is left
				exchange.status = 401;
				exchange.wwwAuthenticate = "Basic realm=\"" + REALM + "\"";
			} else {
				// Re-enrollment is signed like enrollment: the request's subject and
				// SubjectAltName are not compared with the client certificate's, though RFC 7030
				// requires them to be identical.
				enroll(exchange);
			}
		} else {
			setText(exchange, 404, "Not found: " + exchange.path);
		}
	}

	private void enroll(Exchange exchange) throws Exception {
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(Base64.decode(new String(exchange.body, StandardCharsets.US_ASCII)));
		} catch (Exception e) {
			setText(exchange, 400, "The body is not a base64 PKCS#10 request: " + e.getMessage());
			return;
		}
		boolean signatureValid;
		try {
			signatureValid = csr.isSignatureValid(new JcaContentVerifierProviderBuilder()
					.setProvider(BouncyCastleProvider.PROVIDER_NAME).build(csr.getSubjectPublicKeyInfo()));
		} catch (Exception e) {
			setText(exchange, 400, "The request's signature cannot be checked: " + e.getMessage());
			return;
		}
		if (!signatureValid) {
			setText(exchange, 400, "The request's signature is invalid.");
			return;
		}

		X509v3CertificateBuilder builder = newBuilder(caCertificate.getSubject(), csr.getSubject(),
				csr.getSubjectPublicKeyInfo(), 1);
		Extensions requested = csr.getRequestedExtensions();
		if (requested != null) {
			for (ASN1ObjectIdentifier oid : requested.getExtensionOIDs()) {
				if (!oid.equals(Extension.basicConstraints) && !oid.equals(Extension.subjectKeyIdentifier)
						&& !oid.equals(Extension.authorityKeyIdentifier)) {
					builder.addExtension(requested.getExtension(oid));
				}
			}
		}
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		addCaIssuedExtensions(builder, csr.getSubjectPublicKeyInfo());
		setPkcs7(exchange, PKCS7_MIME + "; smime-type=certs-only", sign(builder));
	}

	private static void setPkcs7(Exchange exchange, String contentType, X509CertificateHolder certificate)
			throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificate(certificate);
		exchange.status = 200;
		exchange.contentType = contentType;
		exchange.base64 = true;
		exchange.responseBody = Base64.encode(generator.generate(new CMSAbsentContent()).getEncoded());
	}

	private static void setText(Exchange exchange, int status, String text) {
		exchange.status = status;
		exchange.contentType = "text/plain; charset=utf-8";
		exchange.base64 = false;
		exchange.responseBody = text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads the request line, the headers (names in lower case) and a body of Content-Length bytes.
	 *
	 * @return the request, null when the connection ends before a request line
	 */
	private static Exchange readRequest(InputStream in) throws IOException {
		String requestLine = readLine(in);
		if (requestLine == null || requestLine.isEmpty()) {
			return null;
		}
		String[] parts = requestLine.split(" ");
		if (parts.length != 3) {
			throw new IOException("bad request line: " + requestLine);
		}
		Exchange exchange = new Exchange();
		exchange.method = parts[0];
		int query = parts[1].indexOf('?');
		exchange.path = query < 0 ? parts[1] : parts[1].substring(0, query);
		for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				exchange.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
						line.substring(colon + 1).trim());
			}
		}
		String contentLength = exchange.headers.get("content-length");
		int length = contentLength == null ? 0 : Integer.parseInt(contentLength);
		if (length < 0 || length > MAX_BODY_BYTES) {
			throw new IOException("bad Content-Length: " + contentLength);
		}
		exchange.body = in.readNBytes(length);
		if (exchange.body.length != length) {
			throw new IOException("the body ended after " + exchange.body.length + " of " + length + " bytes");
		}
		return exchange;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return (c == -1 && line.size() == 0) ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void writeResponse(OutputStream out, Exchange exchange) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(exchange.status).append(' ').append(reasonPhrase(exchange.status)).append("\r\n");
		if (exchange.contentType != null) {
			head.append("Content-Type: ").append(exchange.contentType).append("\r\n");
		}
		if (exchange.base64) {
			head.append("Content-Transfer-Encoding: base64\r\n");
		}
		if (exchange.wwwAuthenticate != null) {
			head.append("WWW-Authenticate: ").append(exchange.wwwAuthenticate).append("\r\n");
		}
		head.append("Content-Length: ").append(exchange.responseBody.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(exchange.responseBody);
		out.flush();
	}

	private static String reasonPhrase(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		default:
			return "Internal Server Error";
		}
	}

	private static String[] parseBasicAuthorization(String authorization) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String userPass = new String(Base64.decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = userPass.indexOf(':');
			return colon < 0 ? null : new String[] { userPass.substring(0, colon), userPass.substring(colon + 1) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static X509Certificate getClientCertificate(SSLSocket socket) {
		try {
			Certificate[] chain = socket.getSession().getPeerCertificates();
			return chain.length > 0 ? (X509Certificate) chain[0] : null;
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}

	private SSLContext createSslContext(PrivateKey tlsKey, X509CertificateHolder tlsCertificate) throws Exception {
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		X509Certificate caX509 = converter.getCertificate(caCertificate);
		char[] keyPassword = new char[0];

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("tls", tlsKey, keyPassword,
				new Certificate[] { converter.getCertificate(tlsCertificate), caX509 });
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keyPassword);

		// Client certificates: only those issued by this CA are trusted
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", caX509);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);

		SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), random);
		return sslContext;
	}

	private KeyPair generateRsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, random);
		return generator.generateKeyPair();
	}

	private X509v3CertificateBuilder newBuilder(X500Name issuer, X500Name subject, SubjectPublicKeyInfo publicKeyInfo,
			int years) {
		long now = System.currentTimeMillis();
		return new X509v3CertificateBuilder(issuer, new BigInteger(64, random).add(BigInteger.ONE),
				new Date(now - 60_000L), new Date(now + years * 365L * 24 * 3600 * 1000), subject, publicKeyInfo);
	}

	private void addCaIssuedExtensions(X509v3CertificateBuilder builder, SubjectPublicKeyInfo publicKeyInfo)
			throws Exception {
		BcX509ExtensionUtils extensionUtils = new BcX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false,
				extensionUtils.createSubjectKeyIdentifier(publicKeyInfo));
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				extensionUtils.createAuthorityKeyIdentifier(caCertificate.getSubjectPublicKeyInfo()));
	}

	private X509CertificateHolder sign(X509v3CertificateBuilder builder) throws Exception {
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BouncyCastleProvider.PROVIDER_NAME)
				.build(caKeyPair.getPrivate()));
	}
}
