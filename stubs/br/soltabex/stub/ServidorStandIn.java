/*
 * Stand-in for tests and local runs only, not the real service: one small HTTPS server on the JDK
 * in place of the SVT web service that LinxHttpClientSvt calls and of the SSL server whose
 * certificate InstalarCertificadoSSL_Teste installs. It listens on 127.0.0.1, at the port of its first
 * argument (default 8443), with a self-signed certificate for localhost and 127.0.0.1 that the JDK's
 * keytool makes in KEYSTORE when it is missing.
 */
package br.soltabex.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServidorStandIn {
	public static final String KEYSTORE = "stubs/localhost.p12";
	public static final String SENHA = "changeit";
	public static final String SERVICO = "/svt/services/SVT";

	public static void main(String[] args) throws Exception {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		iniciar(porta);
		System.out.println("ServidorStandIn: https://localhost:" + porta + SERVICO);
	}

	public static HttpsServer iniciar(int porta) throws Exception {
		char[] senha = SENHA.toCharArray();
		File arquivo = new File(KEYSTORE);
		if (!arquivo.exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", KEYSTORE, "-storepass", SENHA, "-keypass", SENHA).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool falhou ao criar " + KEYSTORE);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(arquivo)) {
			ks.load(in, senha);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, senha);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext(SERVICO, ServidorStandIn::responder);
		// One thread per exchange: the installer opens a TLS connection and never sends a request
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void responder(HttpExchange ex) throws IOException {
		String metodo = ex.getRequestMethod();
		String keyId = ex.getRequestHeaders().getFirst("KeyId");
		String corpo;
		String tipo = "text/plain; charset=utf-8";
		int codigo = 200;
		if (keyId == null) {
			codigo = 403;
			corpo = "KeyId ausente";
		} else if (metodo.equals("GET")) {
			tipo = "application/json";
			corpo = "{\"metodo\":\"GET\",\"keyId\":\"" + keyId + "\"}";
		} else {
			String recebido = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			corpo = metodo + " KeyId=" + keyId
					+ " SOAPAction=" + ex.getRequestHeaders().getFirst("SOAPAction")
					+ " Content-Type=" + ex.getRequestHeaders().getFirst("Content-Type")
					+ " corpo=" + recebido;
		}
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
