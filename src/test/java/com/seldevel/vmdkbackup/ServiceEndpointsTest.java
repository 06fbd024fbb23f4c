/*
 * Checks the HTTP surface of the running service: logs written at startup, /ping answering without
 * a token, the token guard on other paths, the root links, the /conf round trip, the /system
 * reports and the JSON shape of errors. Most calls go through get or call, which add the token;
 * tests that need the guard to refuse a request use rest directly.
 */
package com.seldevel.vmdkbackup;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ServiceEndpointsTest extends ServiceTestBase {

	@Test
	void startWritesTheServiceAndAccessLogsUnderTheInstallDir() {
		assertThat(get("/ping").getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(file("logs/vadp/vadp.log")).exists();
		// The access log name carries today's date as LocalDate.toString writes it, yyyy-MM-dd.
		assertThat(file("logs/tomcat/logs/access_log." + LocalDate.now() + ".log")).exists();
	}

	@Test
	void pingAnswersWithoutTokenFromTheSystemProperties() {
		// rest is used directly, with no token header, so this shows that /ping is open.
		ResponseEntity<String> answer = rest.getForEntity("/ping", String.class);
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
		JSONObject body = new JSONObject(answer.getBody());
		assertThat(body.getString("version")).isEqualTo("10.1.test");
		assertThat(body.getString("instanceId")).isEqualTo("proxy-test-1");
	}

	@Test
	void tokenGuardRefusesMissingAndWrongTokens() {
		assertThat(rest.getForEntity("/conf", String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		HttpHeaders wrong = new HttpHeaders();
		// The token upper-cased with one character appended, so even a comparison that ignores
		// case sees a different value.
		wrong.set("x-vadpproxy-apitoken", TOKEN.toUpperCase() + "x");
		assertThat(rest.exchange("/conf", HttpMethod.GET, new HttpEntity<>(wrong), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(get("/conf").getStatusCode()).isEqualTo(HttpStatus.OK);
	}

	@Test
	void rootLinksToTheServiceParts() {
		JSONObject links = new JSONObject(get("/").getBody()).getJSONObject("links");
		// The root resource lists exactly these six links, no more.
		assertThat(links.keySet()).containsExactlyInAnyOrder("self", "up", "tasks", "conf", "system", "logcollect");
		assertThat(links.getJSONObject("tasks").getString("href")).endsWith("/task");
	}

	@Test
	void confPutWritesSelectedValuesKeepsBackupAndGetShowsThem() throws Exception {
		// Kept to compare with the .bk1 copy that the PUT must leave behind.
		String before = Files.readString(file("etc/vmdkbackup.conf").toPath());
		JSONObject conf = new JSONObject(get("/conf").getBody());
		assertThat(conf.getJSONObject("links").has("edit")).isTrue();
		JSONArray options = conf.getJSONArray("options");
		// The file holds eight options; only logRetention is changed, and the others are sent back
		// with the values as read.
		assertThat(options.length()).isEqualTo(8);
		for (int i = 0; i < options.length(); i++) {
			if (options.getJSONObject(i).getString("name").equals("logRetention")) {
				options.getJSONObject(i).put("selectedValue", 12);
			}
		}
		ResponseEntity<String> put = call(HttpMethod.PUT, "/conf", conf.toString(), String.class);
		assertThat(put.getStatusCode()).isEqualTo(HttpStatus.OK);

		assertThat(Files.readString(file("etc/vmdkbackup.conf.bk1").toPath())).isEqualTo(before);
		// The new value is written as name=value, and an untouched option keeps its line.
		assertThat(Files.readAllLines(file("etc/vmdkbackup.conf").toPath())).contains("logRetention=12", "compressMethod=16");
		// GET now shows the schema default of 30 next to the selected 12.
		assertThat(get("/conf").getBody()).contains("{\"name\":\"logRetention\",\"defaultValue\":30,\"selectedValue\":12}");
	}

	@Test
	void systemReportsThisMachine() throws Exception {
		JSONObject system = new JSONObject(get("/system").getBody());
		assertThat(system.getLong("availableMemoryKB")).isPositive();
		assertThat(system.getJSONObject("links").getJSONObject("network").getString("href")).endsWith("/system/network");
		assertThat(Long.parseLong(get("/system/availablememory").getBody())).isPositive();
		int cores = Integer.parseInt(get("/system/cpucore").getBody());
		// The count must equal nproc --all, the number of all installed processors.
		assertThat(cores).isEqualTo(Integer.parseInt(run("nproc", "--all").trim()));
		JSONObject work = new JSONObject(get("/system/workinfo").getBody());
		// workinfo reports the same count under AvailableCores.
		assertThat(work.getInt("AvailableCores")).isEqualTo(cores);
		List<Object> names = new JSONObject(get("/system/network").getBody()).getJSONArray("interfaces").toList().stream()
				.map(i -> ((Map<?, ?>) i).get("name")).collect(java.util.stream.Collectors.toList());
		assertThat(names).contains("lo");
	}

	@Test
	void errorsAnswerWithIdAndDescription() {
		// No task has id 99, so the answer is 404 with the exception's class name as id.
		ResponseEntity<String> notFound = get("/task/99");
		assertThat(notFound.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		JSONObject body = new JSONObject(notFound.getBody());
		assertThat(body.getString("id")).isEqualTo("VmdkBackupTaskNotFoundException");
		assertThat(body.has("description")).isTrue();
	}
}
