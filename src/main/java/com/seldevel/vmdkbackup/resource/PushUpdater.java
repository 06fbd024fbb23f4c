/*
 * Sends backup status messages to a remote host as HTTPS POSTs to
 * /api/vsphere/vmbackupstatus/{uuid}, carrying the session id in a header. updateBackupStatus
 * queues an UpdateSppBackupStatusAsync task on a shared cached thread pool, so callers never wait,
 * and that task retries failed sends unless the status is "running". The RestTemplate is built on
 * the first send and kept in a static field reused by later sends. Whether it checks server
 * certificates depends on files under INSTALL_DIR/etc. checkConfig performs one synchronous test
 * send and reports the outcome.
 */
package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.Constants;
import com.seldevel.vmdkbackup.domain.encryption.AESSimple;
import com.seldevel.vmdkbackup.exception.RestCommException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class PushUpdater {
	private static final Logger logger = LoggerFactory.getLogger(PushUpdater.class);

	/**
	 * The cached pool creates threads on demand and reuses idle ones, so simultaneous updates each
	 * get a thread.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Null until the first send. A failed build leaves it null, so the next send tries again.
	 */
	private static RestTemplate restTemplate;
	private static final String sppCertFilename = "spp-server-cert.pem";

	/**
	 * Returns at once, and delivery, retries and failures happen on the pool thread where they are
	 * only logged.
	 */
	public void updateBackupStatus(String sppHost, String sessionId, String uuid, String statusMessage) {
		executor.execute(new UpdateSppBackupStatusAsync(sppHost, sessionId, uuid, statusMessage));
	}

	/**
	 * Jackson target used only to read the "status" field. The message itself is sent as the
	 * original string.
	 */
	public static class StatusMessage {
		String status;

		public StatusMessage() {
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * Non-static inner class so it can call the outer sendUpdate, with each instance carrying one
	 * message to deliver.
	 */
	private class UpdateSppBackupStatusAsync implements Runnable {

		private String sppHost;
		private String sessionId;
		private String uuid;
		private String statusMessage;
		private StatusMessage statusMessageObj;
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		public UpdateSppBackupStatusAsync(String sppHost, String sessionId, String uuid, String statusMessage) {
			this.sppHost = sppHost;
			this.sessionId = sessionId;
			this.uuid = uuid;
			this.statusMessage = statusMessage;
			try {
				this.statusMessageObj = mapper.readValue(statusMessage, StatusMessage.class);
			} catch (Exception e) {
				this.statusMessageObj = new StatusMessage();
				logger.error(String.format("fail to deserialize statusMessage: %s", statusMessage), e);
			}
		}

		@Override
		public void run() {
			// A "running" status gets a single attempt. Any other status, null included, gets
			// Constants.STATUS_UPDATE_RETRY_TIMES extra attempts: if that constant were 3, i runs
			// 0 to 3, making four sends and logging Retry 1/3 through 3/3.
			int statusUpdateRetryTimes = 0;
			String status = statusMessageObj.getStatus();
			if (!("running".equalsIgnoreCase(status))) {
				statusUpdateRetryTimes = Constants.STATUS_UPDATE_RETRY_TIMES;
			}
			for (int i = 0; i < statusUpdateRetryTimes + 1; i++) {
				if (i > 0) {
					try {
						// The long literal keeps the millisecond product in long arithmetic, and
						// the first attempt has no delay.
						Thread.sleep(Constants.STATUS_UPDATE_RETRY_INTERVAL_SECONDS * 1000L);
					} catch (InterruptedException ignore) {
					}

					logger.info(
							String.format("Retry %d/%d for %s, %s", i, statusUpdateRetryTimes, status, uuid));
				}

				try {
					// With RestTemplate's default error handler, 4xx and 5xx replies arrive as
					// exceptions in the catch below. Either way the loop moves to the next
					// attempt, and after the last one the update is dropped with only a log entry.
					ResponseEntity<String> response = sendUpdate(sppHost, sessionId, uuid, statusMessage);
					if (response.getStatusCode().is2xxSuccessful()) {
						return;
					}
					logger.error(String.format("Error updating vmbackupstatus, %s, %s, response code: %s", status, uuid, response.getStatusCode().name()));
				}
				catch (Exception e) {
					logger.error(String.format("Error updating vmbackupstatus, %s, %s", status, uuid), e);
				}
			}
		}
	}

	private String generateUpdateUrl(String sppHost, String sessionId, String uuid) {
		return "https://" + sppHost + "/api/vsphere/vmbackupstatus/" + uuid;
	}

	private ResponseEntity<String> sendUpdate(String sppHost, String sessionId, String uuid, String statusMessage) throws Exception {
		String url = generateUpdateUrl(sppHost, sessionId, uuid);
		return sendUpdate(url, sessionId, statusMessage);
	}

	/**
	 * Posts the caller's JSON string unchanged as the body and reads the reply as text, building
	 * the shared client first if needed.
	 */
	private ResponseEntity<String> sendUpdate(String url, String sessionId, String statusMessage) throws Exception {
		if (restTemplate == null) {
			restTemplate = buildRestTemplate();
		}

		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Endeavour-Sessionid", sessionId);
		headers.add("Content-Type", "application/json");
		headers.add("Accept", "application/json");

		HttpEntity<String> entity = new HttpEntity<String>(statusMessage, headers);
		return restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
	}

	/**
	 * Loading from a null stream initialises a fresh, empty store of the platform default type,
	 * and any failure becomes an unchecked RuntimeException.
	 */
	private static KeyStore newEmptyKeyStore(char[] password) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, password);
			return keyStore;
		} catch (Exception e) {
			logger.info("newEmptyKeyStore(): create empty keystore failed. err: " + e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static RestTemplate newRestTemplate()
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		// If INSTALL_DIR is unset, File(null, "etc") resolves to "etc" relative to the working
		// directory.
		String installDir = System.getProperty("INSTALL_DIR");

		File etcPath = new File(installDir, "etc");
		File disableValidation = new File(etcPath, "DisableCertValidation");
		// When the DisableCertValidation file exists, every certificate chain is accepted and host
		// names are not checked. This branch also keeps RestTemplate's default message converters.
		if (disableValidation.exists()) {
			logger.info("newRestTemplate(): trust all");
			TrustStrategy acceptingTrustStrategy = new TrustStrategy() {
				public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					return true;
				}
			};
			SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, acceptingTrustStrategy).build();

			HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
			SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext, allowAllHosts);
			CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			requestFactory.setHttpClient(httpClient);
			return new RestTemplate(requestFactory);
		}
		logger.info("newRestTemplate(): turn on certificate validation");
		Collection<? extends Certificate> certificates = null;
		try {
			File certFile = new File(etcPath, sppCertFilename);
			InputStream certStream = new FileInputStream(certFile);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

			// The PEM file may hold several certificates. A missing file or unparseable content is
			// reported as RestCommException, and so is a file that yields no certificate at all.
			certificates = certificateFactory.generateCertificates(certStream);
		} catch (FileNotFoundException | CertificateException e1) {
			logger.info("newRestTemplate(): Load certificate failed: " + e1.getMessage());
			throw new RestCommException("Load certificate failed: " + e1.getMessage(), e1);
		}
		if ((certificates == null) || (certificates.size() <= 0)) {
			logger.info("newRestTemplate(): Load certificate failed.");
			throw new RestCommException("Load certificate failed.");
		}
		SSLContext sc = null;
		CloseableHttpClient httpClient = null;
		try {
			KeyStore caKeyStore = newEmptyKeyStore(null);
			int index = 0;
			// Each certificate is stored under alias ca0, ca1 and so on in an in-memory store, and
			// the trust manager built from it accepts only chains ending at one of them.
			for (Certificate certificate : certificates) {
				String certificateAlias = "ca" + Integer.toString(index++);
				caKeyStore.setCertificateEntry(certificateAlias, certificate);
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(caKeyStore);

			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			RequestConfig config = RequestConfig.custom().build();
			httpClient = HttpClients.custom().setSSLContext(sc).setDefaultRequestConfig(config).build();
		} catch (Exception e) {
			logger.info("getRestTemplate(): error: " + e.getMessage(), e);
			throw new RestCommException("getRestTemplate: error: " + e.getMessage(), e);
		}

		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
		factory.setHttpClient(httpClient);
		RestTemplate restTemplate = new RestTemplate(factory);

		// Replaces the default converters with byte array, plain string and Jackson JSON
		// converters, consulted in that order.
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new ByteArrayHttpMessageConverter());
		messageConverters.add(new StringHttpMessageConverter());
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);

		return restTemplate;
	}

	private synchronized RestTemplate buildRestTemplate()
			throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		return newRestTemplate();
	}

	/**
	 * Sends the fixed message {"id":"CHECK_CONFIG"} once, synchronously, to the host in the
	 * RMQ_SERVER_HOST property. It uses the user and VM session ids from the request JSON, each
	 * empty when absent, and decrypts the session id with AESSimple and a fixed key string before
	 * sending. Unparseable request JSON throws from the JSONObject constructor before the try.
	 */
	public VmdkBackupCheckConfigResource checkConfig(String request) {
		String sppHost = System.getProperty("RMQ_SERVER_HOST");

		String sessionId = "";
		String uuid = "";
		String url = "";
		String result = null;
		String statusMessage = "{\"id\":\"CHECK_CONFIG\"}";

		JSONObject jsonRequest = new JSONObject(request);
		if (jsonRequest.has("userSessionId")) {
			sessionId = jsonRequest.getString("userSessionId");
		}
		if (jsonRequest.has("vmSessionId")) {
			uuid = jsonRequest.getString("vmSessionId");
		}
		try {
			sessionId = AESSimple.decrypt("<SESSION_ENCRYPTION_KEY>", sessionId);
			url = generateUpdateUrl(sppHost, sessionId, uuid);
			ResponseEntity<String> response = sendUpdate(url, sessionId, statusMessage);
			// The result is "SUCCESS", the status name of a non-2xx reply, or the trimmed
			// exception message; it stays null for an exception without a message.
			if (response.getStatusCode().is2xxSuccessful()) {
				result = "SUCCESS";
			} else {
				logger.error("Error sending test status update, response code: " + response.getStatusCode().name());
				result = response.getStatusCode().name();
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				result = e.getMessage().trim();
			}
			logger.error("Error sending test status update", e);
		}

		return new VmdkBackupCheckConfigResource(sppHost, uuid, url, result);
	}
}
