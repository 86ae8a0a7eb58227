/*
 * Fetches the certificate chain that a TLS server presents and adds each certificate to the
 * running JDK's cacerts keystore. main reads the protocol, host and port from the arguments. It
 * stores the protocol in a static field, which instalar later reads. instalar loads cacerts and
 * makes a one-time backup copy. It then handshakes through SavingTrustManager, which only records
 * the server chain. Finally it writes each chain certificate under an alias derived from the host,
 * re-saving the keystore file after every entry it adds or replaces.
 */
package br.soltabex.ws;

import br.soltabex.util.DsUtils;
import br.soltabex.util.ProtocoloResposta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class InstalarCertificadoSSL_Teste extends DsUtils {
	/**
	 * Protocol name passed to SSLContext.getInstance; it must be set before instalar runs, and
	 * main does this from args[0].
	 */
	public static String sslContext;
	
	public static void main(String[] args) throws Exception {
		
		// args[0] is required: running with no arguments throws ArrayIndexOutOfBoundsException
		// before anything else happens.
		sslContext = args[0];
		
		System.out.println("sslContext:" + sslContext);

		CertificadoSSL certificado = new CertificadoSSL();
		
		System.out.println("InstalarCertificadoSSL main");
		
		String host = args.length > 1 ? args[1] : "servidor.example";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		
		certificado.setHost(host);
		certificado.setPorta(port);
		// The host doubles as the base alias, so repeated runs against the same host find the same
		// keystore entries.
		certificado.setAlias(host);
		
		boolean isInstalado = instalarCertificado(certificado);
		
		System.out.println("InstalarCertificadoSSL isInstalado: " + isInstalado);
		
	}
	
	/**
	 * Wraps instalar so that any Throwable, including I/O, keystore or handshake failures, is
	 * printed and reported as false instead of propagating.
	 */
	public static boolean instalarCertificado (CertificadoSSL certificado) {

		boolean isInstalado = false;
		
		try {
			
			isInstalado = instalar (certificado);
			
		} catch (Throwable t) {
			
			t.printStackTrace ();
			
			System.out.println(t.getMessage());
			
		}
		
		return isInstalado;
	}
	
	private static boolean instalar (CertificadoSSL certificado) throws Throwable {

		String host = certificado.getHost();
		// A port of 0 means unset and falls back to the standard TLS port 443.
		int porta = certificado.getPorta() == 0 ? 443 :  certificado.getPorta();
		String alias = certificado.getAlias();
		
		// The same passphrase opens cacerts, initialises the key manager and signs the keystore
		// when it is stored back.
		String p = "changeit";
		char[] passphrase = p.toCharArray();
		char SEP = File.separatorChar;
		InputStream in;
		OutputStream out;
		
		System.out.println("InstalarCertificado: Java_Home:" + System.getProperty("java.home"));
		System.out.println("InstalarCertificado: Java_Version:" + System.getProperty("java.version"));
		System.out.println("\n");
 
		File dir = new File(System.getProperty("java.home") + SEP + "lib" + SEP + "security");
		File file = new File(dir, "cacerts");		
		
		System.out.println("InstalarCertificado: Carregando keystore: " + file);
		
		in = new FileInputStream(file);
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			ks.load(in, passphrase);
		} finally {
			in.close();
		}
 
		
		// Criando o backup do arquivo cacerts
		File fileOriginal = new File(dir, "cacerts.Original");
		
		InputStream fr = null;
	    OutputStream fw = null;
	    int x;
		
		// The backup is only written when cacerts.Original is absent, so later runs never
		// overwrite the copy taken before the first change.
		if (!fileOriginal.exists()) {
		    // Cria um uma copia de segurança do cacerts
			System.out.println("InstalarCertificado: Criando uma copia de segurança do arquivo " + fileOriginal);
		    fr = new FileInputStream (file);
		    fw = new FileOutputStream (fileOriginal);
		    while ((x = fr.read()) != -1)
		       fw.write (x);
		    
			if(fr != null) {
				fr.close();
			}
			
			if(fw != null) {
				fw.close();
			}
		}
		
		// Criando um gerenciador de chaves keyManager
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(ks, passphrase);
		System.out.println("InstalarCertificado: KeyManagers: " + keyManagerFactory.getKeyManagers()); 

		// Throws if sslContext names a protocol the runtime does not support.
		SSLContext context = SSLContext.getInstance (sslContext);
		
		// Criando o trustManagerFactory
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		System.out.println("InstalarCertificado: getDefaultAlgorithm:" + TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// Only the first trust manager is taken; it is handed to the wrapper, but the wrapper does
		// not consult it when judging the server.
		X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
		System.out.println("InstalarCertificado: getTrustManagers: " + tmf.getTrustManagers()[0]);
		SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
		context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{tm}, null); 
		SSLSocketFactory factory = context.getSocketFactory(); 

		System.out.println("InstalarCertificado: Abrindo conexao para " + host + ":" + porta);
		SSLSocket socket = (SSLSocket)factory.createSocket(host, porta); 
		// Reads on the socket, including the handshake, give up after 10 seconds.
		socket.setSoTimeout(10000);
		
		try {
			System.out.println("InstalarCertificado: Iniciando SSL handshake");
			// During this call the JSSE invokes checkServerTrusted, which is where tm.chain gets
			// filled in.
			socket.startHandshake(); 
			System.out.println(); 
			System.out.println("InstalarCertificado: Sem erros, o certificado e confiavel"); 
			 
		} catch (SSLException e) { 
			
			System.out.println(); 
			// A handshake SSLException is printed but not rethrown, because the chain may already
			// have been captured before the failure.
			e.printStackTrace(System.out); 
			
		} finally {
			socket.close();
		}
 
		X509Certificate[] chain = tm.chain; 

		// A null chain means the handshake never reached server-certificate checking, so there is
		// nothing to install.
		if(chain == null) {
			System.out.println("InstalarCertificado: Nao foi possivel obter cadeia de certificado do servidor");
			return false; 
		}

		System.out.println();
		System.out.println("InstalarCertificado: Servidor enviando " + chain.length + " certificado(s):"); 
		System.out.println();

		MessageDigest sha1 = MessageDigest.getInstance("SHA1"); 
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		
		for(int i = 0; i < chain.length; i++) { 
			X509Certificate cert = chain[i]; 
			// The leaf keeps the plain alias, and later certificates get a 1-based suffix: for
			// alias "host", index 0 gives "host" and index 2 gives "host3".
			alias = ((i == 0) ? certificado.getAlias() : certificado.getAlias().trim() + Integer.toString(i + 1));

			System.out.println("InstalarCertificado: Alias:   " + alias);
			System.out.println("InstalarCertificado: Assunto: " + cert.getSubjectDN()); 
			System.out.println("InstalarCertificado: Emissor: " + cert.getIssuerDN()); 
 
			// digest() resets the MessageDigest, so reusing the same sha1 and md5 instances across
			// loop iterations gives independent fingerprints.
			sha1.update(cert.getEncoded()); 
			System.out.println("InstalarCertificado: sha1:    " + toHexString(sha1.digest()));
			
			md5.update(cert.getEncoded()); 
			System.out.println("InstalarCertificado: md5:     " + toHexString(md5.digest()));
			
			// validando o certificado
			if (ks.isCertificateEntry(alias)) {
				if (!certificadoValido (cert.getNotAfter ())) {
					System.out.println("InstalarCertificado: Removendo certificado expirado da Keystore (" + file + ")"); 
					ks.deleteEntry(alias); // Deleta o certificado expirado
					ks.setCertificateEntry(alias, cert); // Cria o novo certificado
 
					out = new FileOutputStream(file);
					ks.store(out, passphrase);
					out.close();
					
					System.out.println("InstalarCertificado: " + cert); 
					System.out.println("InstalarCertificado: Certificado adicionado ao keystore '" + file + "' usando o alias '" + alias + "'"); 
					System.out.println();
				} else {
					System.out.println("InstalarCertificado: Certificado " + host + " ja existe no keystore");
					System.out.println("");
				}
			} else {
				ks.setCertificateEntry(alias, cert); 
 
				out = new FileOutputStream(file);
				ks.store(out, passphrase); 
				out.close(); 
				
				System.out.println(); 
				System.out.println(cert); 
				System.out.println();
				System.out.println("InstalarCertificado: Certificado adicionado ao keystore '" + file + "' usando o alias '" + alias + "'"); 

			}
		
		}

		// Returns true whenever a chain was obtained, whether or not any entry was added or
		// replaced.
		return true;

	}
 
	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray(); 
 
	private static String toHexString(byte[] bytes) { 
		
		// Each byte becomes two lowercase hex digits plus a space, so the output is exactly three
		// characters per byte. For example, byte 0xAF gives "af ".
		StringBuilder sb = new StringBuilder(bytes.length * 3); 
		 
		for(int b : bytes) { 
			
			// Masking undoes sign extension, so that b >> 4 stays within 0 to 15. Without it, byte
			// -1 would index HEXDIGITS with -1.
			b &= 0xff; 
			sb.append(HEXDIGITS[b >> 4]); 
			sb.append(HEXDIGITS[b & 15]); 
			sb.append(' '); 
			
		} 
 
		return sb.toString(); 
		
	}
 
	// Guarda a cadeia enviada pelo servidor para que possa ser gravada no keystore
	private static class SavingTrustManager implements X509TrustManager { 
		
		private final X509TrustManager tm; 
		/**
		 * Set during the handshake and read by instalar after the socket has closed.
		 */
		private X509Certificate[] chain; 
 
		SavingTrustManager(X509TrustManager tm) { 
			
			this.tm = tm; 
			
		} 

		@Override
		public X509Certificate[] getAcceptedIssuers() { 
			
			System.out.println("InstalarCertificado: getAcceptedIssuers");
			
			return null;
		} 
 
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
			
			System.out.println("InstalarCertificado: checkClientTrusted");
			
			throw new UnsupportedOperationException(); 
			
		} 
	 
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
			
			System.out.println("InstalarCertificado: checkServerTrusted");
			
			// The chain is stored without being checked against the trust manager or thrown on, so
			// the handshake proceeds even for a server that cacerts does not yet trust.
			this.chain = chain; 
			
		}
		
	}

	/**
	 * Returns the whole number of days from cInicio to cFim, truncated toward zero. It is negative
	 * when cFim is earlier; for example, 30 hours gives 1 and minus 30 hours gives -1.
	 */
	private static int diferencaDias(Calendar cInicio, Calendar cFim) {
		long ini = cInicio.getTimeInMillis();
		long fim = cFim.getTimeInMillis();

		long nroHoras = (fim - ini) / 1000 / 3600;

		int nroDias = (int) nroHoras / 24;

		return nroDias;
	}
	
	/**
	 * Counts days from expiry to now. An expiry 30 hours past gives 1, so the result is false. An
	 * expiry 10 hours past gives 0, and one 5 days ahead gives -5; both return true and print 0
	 * and 5 days remaining.
	 */
	private static boolean certificadoValido (Date expires) {
		
		GregorianCalendar cal = new GregorianCalendar();
		GregorianCalendar calExp = new GregorianCalendar();
		
		calExp.setTime(expires);
		
		int difDias = diferencaDias(calExp, cal);
		
		if (difDias > 0) {
			return false;
		} else {
			System.out.println("InstalarCertificado: O certificado ira expirar em " + (difDias * -1) + " dia(s)");
			return true;
		}
		
	}

	/**
	 * Satisfies the DsUtils contract by handing back the inherited response object.
	 */
	@Override
	public ProtocoloResposta ProtocoloResposta() {
		return getResposta();
	}

}
