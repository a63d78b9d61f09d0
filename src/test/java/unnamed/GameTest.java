/*
 * Each JUnit test forwards by reflection to the static method of Checks with the same name, loaded
 * through the MIDlet's class loader. The emulator starts once: startEmulator polls every 100 ms,
 * up to 100 times, for a current MIDlet that has a context, then keeps that MIDlet's class loader.
 * check unwraps the exception Method.invoke wraps around a failure, so JUnit reports the check's
 * own assertion.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game jar in MicroEmulator, headless on the large device, as a player would, and runs
 * the checks of Checks inside it: Checks is loaded by the MIDlet's own class loader, so it sees
 * the game's classes and resources as the game does.
 */
public class GameTest {

	/**
	 * Set on the first startEmulator run; the guard then returns early, so the emulator is
	 * launched at most once.
	 */
	static ClassLoader game;

	@BeforeClass
	public static void startEmulator() throws Exception {
		if (game != null) {
			return;
		}
		// The game.jar and checks.dir system properties must be set; both go on the application
		// class path, so Checks is found by the game's loader.
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclasspath",
				System.getProperty("game.jar"), "--appclasspath", System.getProperty("checks.dir"),
				"mee.GameMIDlet" });
		for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == null
				|| MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) == null); i++) {
			Thread.sleep(100);
		}
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static void check(String name) throws Throwable {
		try {
			game.loadClass("unnamed.Checks").getMethod(name).invoke(null);
		} catch (InvocationTargetException e) {
			// Rethrowing the cause makes a failed assertion in a check fail this test with its own
			// message.
			throw e.getCause();
		}
	}

	@Test
	public void startShowsTheFirstMapWithThePlayer() throws Throwable {
		check("startShowsTheFirstMapWithThePlayer");
	}

	@Test
	public void walkingMovesThePlayerAndScrollsTheView() throws Throwable {
		check("walkingMovesThePlayerAndScrollsTheView");
	}

	@Test
	public void aWallStopsThePlayer() throws Throwable {
		check("aWallStopsThePlayer");
	}

	@Test
	public void thePathGoesAroundAWall() throws Throwable {
		check("thePathGoesAroundAWall");
	}

	@Test
	public void steppingOnAnEventRunsItsScriptToADialog() throws Throwable {
		check("steppingOnAnEventRunsItsScriptToADialog");
	}

	@Test
	public void scriptRules() throws Throwable {
		check("scriptRules");
	}

	@Test
	public void aScriptWalksThePlayerRoundAWall() throws Throwable {
		check("aScriptWalksThePlayerRoundAWall");
	}

	@Test
	public void aMonsterCatchesThePlayerAndTheBattleIsWon() throws Throwable {
		check("aMonsterCatchesThePlayerAndTheBattleIsWon");
	}

	@Test
	public void aFallenAllySitsOutTheNextBattle() throws Throwable {
		check("aFallenAllySitsOutTheNextBattle");
	}

	@Test
	public void damageDodgeAndTheBlow() throws Throwable {
		check("damageDodgeAndTheBlow");
	}

	@Test
	public void manaAndMoneyChecks() throws Throwable {
		check("manaAndMoneyChecks");
	}

	@Test
	public void levelUpsCarryTheRestOfTheExperience() throws Throwable {
		check("levelUpsCarryTheRestOfTheExperience");
	}

	@Test
	public void aDefeatGoesBackToTheStart() throws Throwable {
		check("aDefeatGoesBackToTheStart");
	}

	@Test
	public void equippingChangesTheStats() throws Throwable {
		check("equippingChangesTheStats");
	}
}
