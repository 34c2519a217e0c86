package de.dorlatia.pentakill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Loads the plug-in into the stand-in server as its start does and plays it through console lines. */
class MAINTest {
	private static final PrintStream STDOUT = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;
	@TempDir
	File plugins;

	@BeforeEach
	void setUp() {
		// The redirect lasts until tearDown; UTF-8 keeps the '§' colour codes comparable with the
		// expected strings.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		server = new Server();
	}

	@AfterEach
	void tearDown() {
		System.setOut(STDOUT);
	}

	private JavaPlugin start(boolean vault) throws Exception {
		// The plug-in is enabled inside load, so Vault must be present before that call.
		if (vault) {
			server.addVault();
		}
		return server.load(getClass().getClassLoader(), plugins);
	}

	/** Carries out console lines, and a number as that many ticks; returns what they printed. */
	private String run(Object... lines) {
		// Without this reset, output from earlier batches would leak into the returned text.
		out.reset();
		for (Object line : lines) {
			if (line instanceof Integer ticks) {
				for (int i = 0; i < ticks; i++) {
					server.tick();
				}
			} else {
				server.dispatch((String) line);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void assertPrinted(String output, String... lines) {
		for (String line : lines) {
			// Matches whole lines, so a longer line that merely contains the text fails.
			assertTrue(output.lines().anyMatch(line::equals), () -> "no line \"" + line + "\" in:\n" + output);
		}
	}

	@Test
	void startsWithVaultWritingTheDefaults() throws Exception {
		assertTrue(start(true).isEnabled());
		Yaml yaml = new Yaml();
		// Comparing parsed YAML ignores layout and key style in the written MultiKill/config.yml.
		assertEquals((Object) yaml.load(getClass().getResourceAsStream("/config.yml")),
				yaml.load(Files.readString(plugins.toPath().resolve("MultiKill/config.yml"))));
		assertPrinted(run("kill Alice Bob"), "[bar Alice 10s] §aKill");
	}

	@Test
	void disablesItselfWithoutVault() throws Exception {
		List<String> logged = new ArrayList<>();
		server.getLogger().addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		assertFalse(start(false).isEnabled());
		assertEquals(List.of("[MultiKill] - Disabled due to no Vault dependency found!"), logged);
		// The ten seconds of ticks give any scheduled task time to print; none may.
		assertEquals("", run("kill Alice Bob", 200));
	}

	@Test
	void countsAndPaysKillsOneToFiveInTheWindow() throws Exception {
		start(true);
		String[] bars = { "§aKill", "§eDouble Kill", "§6Triple Kill", "§cQuadra Kill", "§4Penta Kill" };
		String[] chats = { null, "§escored a Double Kill!", "§6scored a Triple Kill!", "§cscored a Quadra Kill!",
				"§4scored a Penta Kill!" };
		for (int i = 0; i < bars.length; i++) {
			String output = run("kill Alice V" + i);
			assertPrinted(output, "[bar Alice 10s] " + bars[i], "[to V" + i + "] Alice §ctook from you 5.0",
					"[to Alice] V" + i + " §apaid you 5.0");
			if (i == 0) {
				assertFalse(output.contains("[broadcast]"));
			} else {
				assertPrinted(output, "[broadcast] Alice " + chats[i]);
			}
		}
		// five kills at 5, and 20 for the fourth kill of the streak
		assertPrinted(out.toString(StandardCharsets.UTF_8), "[balance Alice] 45.0", "[balance V4] -5.0");
		// The sixth kill inside one window prints exactly one line, the removal of the Penta bar:
		// no new bar, no payment and no broadcast.
		assertEquals(List.of("[bar Alice removed] §4Penta Kill"), run("kill Alice V5").lines().toList());
	}

	@Test
	void paysStreakMilestonesUntilTheKillerDies() throws Exception {
		start(true);
		// Bob's death after three kills resets his streak, so his fourth kill, D, starts no spree.
		assertFalse(run("kill Bob A", "kill Bob B", "kill Bob C", "kill Alice Bob", "kill Bob D").contains("spree"));
		String output = run("kill Alice E", "kill Alice F", "kill Alice G");
		assertPrinted(output, "[broadcast] Alice §eis on a killing spree!", "[balance Alice] 35.0", "[balance G] -10.0",
				"[to G] Alice §ctook from you 10.0", "[to Alice] G §apaid you 20.0");
		for (int kill = 5; kill <= 18; kill++) {
			run("kill Alice K" + kill);
		}
		// past 18 every kill pays as a milestone: five kills at 5 and four milestones at 20, then 20
		output = run(200, "kill Alice Z");
		assertPrinted(output, "[broadcast] Alice §5keeps on killing!", "[balance Alice] 125.0", "[balance Z] -10.0",
				"[to Z] Alice §ctook from you 10.0", "[to Alice] Z §apaid you 20.0");
	}

	@Test
	void everyKillRestartsTheWindowUntilItRunsOut() throws Exception {
		start(true);
		// Each gap of 160 ticks stays inside the ten-second window, so the count climbs to Triple.
		assertPrinted(run("kill Alice A", 160, "kill Alice B", 160, "kill Alice C"), "[bar Alice 10s] §6Triple Kill");
		assertFalse(run(180).contains("removed"));
		// Removal comes on the 181st tick after C.
		assertPrinted(run(1), "[bar Alice removed] §6Triple Kill");
		assertPrinted(run("kill Alice D"), "[bar Alice 10s] §aKill");
	}

	@Test
	void quitEndsTheStreakButNotTheWindow() throws Exception {
		start(true);
		// Quadra shows the window kept counting across the quit; no spree shows the streak was
		// dropped.
		String output = run("kill Alice A", "kill Alice B", "kill Alice C", "quit Alice", 20, "kill Alice D");
		assertPrinted(output, "[bar Alice 10s] §cQuadra Kill");
		assertFalse(output.contains("spree"));
	}

	@Test
	void mkPrintsTheHelpAndMkreloadAppliesTheChangedConfig() throws Exception {
		start(true);
		assertPrinted(run("mk"), "§2============§cMultiKill§2=============", "§a- /mkreload");
		Path config = plugins.toPath().resolve("MultiKill/config.yml");
		// Depends on the written defaults holding this exact text; otherwise nothing changes and
		// the later 12.0 check fails.
		Files.writeString(config, Files.readString(config).replace("rewardformultikills: 5", "rewardformultikills: 7"));
		assertPrinted(run("kill Alice A"), "[balance Alice] 5.0");
		assertPrinted(run("/mkreload"), "Plugin successful Reloaded!");
		assertPrinted(run("kill Alice B"), "[balance Alice] 12.0");
	}

	@Test
	void deathWithoutKillerChangesNothing() throws Exception {
		start(true);
		run("kill Alice A", "kill Alice B", "kill Alice C");
		assertEquals("", run("death Alice"));
		// A killer-less death leaves Alice's own streak alone, so D, her fourth kill, starts the
		// spree.
		assertPrinted(run("kill Alice D"), "[broadcast] Alice §eis on a killing spree!");
	}
}
