/*
 * Runs the /system/hostipmapping endpoint against the real /etc/hosts of the machine. Each test is
 * bracketed by a save and a restore of the file's bytes, posts JSON arrays through map and reads
 * matching lines back through lines. The tests check four cases: a posted mapping adds a line
 * tagged with a trailing "# Created by" comment; posting the same name again replaces that tagged
 * line; untagged lines and lines whose names only contain the name stay put; and refused bodies
 * write nothing.
 */
package com.seldevel.vmdkbackup;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class HostIpMappingTest extends ServiceTestBase {

	/**
	 * Writing here needs permission to change the system hosts file, so these tests fail on a
	 * machine that lacks it.
	 */
	private static final Path HOSTS = Paths.get("/etc/hosts");
	private byte[] saved;

	@BeforeEach
	void save() throws Exception {
		// Kept before each test so restore can put back the exact bytes, whatever the endpoint
		// wrote.
		saved = Files.readAllBytes(HOSTS);
	}

	@AfterEach
	void restore() throws Exception {
		Files.write(HOSTS, saved);
	}

	private HttpStatus map(String body) {
		return call(HttpMethod.POST, "/system/hostipmapping", body, String.class).getStatusCode();
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(HOSTS).stream().filter(l -> l.contains(name)).collect(java.util.stream.Collectors.toList());
	}

	@Test
	void mappingAddsThenReplacesItsOwnLine() throws Exception {
		assertThat(map("[{\"hostname\":\"backup-a.example\",\"ip\":\"127.0.0.5\"}]")).isEqualTo(HttpStatus.OK);
		assertThat(lines("backup-a.example")).singleElement().asString().startsWith("127.0.0.5 backup-a.example # Created by ");
		assertThat(map("[{\"hostname\":\"backup-a.example\",\"ip\":\"127.0.0.6\"}]")).isEqualTo(HttpStatus.OK);
		assertThat(lines("backup-a.example")).singleElement().asString().startsWith("127.0.0.6 backup-a.example # Created by ");
	}

	@Test
	void mappingLeavesLinesWrittenByOthersAlone() throws Exception {
		// Lines appended without the tag, as if written by hand.
		Files.writeString(HOSTS, "127.0.0.7 manual-b.example\n127.0.0.7 www.backup-b.example\n", java.nio.file.StandardOpenOption.APPEND);
		assertThat(map("[{\"hostname\":\"manual-b.example\",\"ip\":\"127.0.0.8\"}]")).isEqualTo(HttpStatus.OK);
		// Only the hand-written line holds the name afterwards: the endpoint neither rewrote it
		// nor added a tagged line of its own.
		assertThat(lines("manual-b.example")).containsExactly("127.0.0.7 manual-b.example");
		// a name that stands inside another line's name is a name of its own, and replacing it leaves that line
		assertThat(map("[{\"hostname\":\"backup-b.example\",\"ip\":\"127.0.0.8\"}]")).isEqualTo(HttpStatus.OK);
		assertThat(map("[{\"hostname\":\"backup-b.example\",\"ip\":\"127.0.0.9\"}]")).isEqualTo(HttpStatus.OK);
		// Two lines hold the text: the untouched www line and one tagged line with the newer
		// address. So the second post replaced the first tagged line instead of adding another.
		assertThat(lines("backup-b.example")).hasSize(2).contains("127.0.0.7 www.backup-b.example")
				.anyMatch(l -> l.startsWith("127.0.0.9 backup-b.example # Created by "));
	}

	@Test
	void unsafeValuesAndBadBodiesAreRefused() throws Exception {
		// A hostname holding spaces and a semicolon is answered with 400.
		assertThat(map("[{\"hostname\":\"c.example; rm -rf /tmp/x\",\"ip\":\"127.0.0.9\"}]")).isEqualTo(HttpStatus.BAD_REQUEST);
		// A single object, not an array, is refused as well.
		assertThat(map("{\"hostname\":\"c.example\",\"ip\":\"127.0.0.9\"}")).isEqualTo(HttpStatus.BAD_REQUEST);
		// Neither refused call left a line behind.
		assertThat(lines("c.example")).isEmpty();
	}
}
