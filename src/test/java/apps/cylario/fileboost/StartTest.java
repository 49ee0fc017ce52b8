/*
 * Launcher routes by session: with none it opens Register and finishes, and after logIn it opens
 * DashBoard.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void withoutSessionOpensRegister() {
		Launcher l = start(Launcher.class, null);
		assertEquals(Register.class.getName(), nextStarted(l).getComponent().getClassName());
		assertTrue(l.isFinishing());
	}

	@Test
	public void withSessionOpensDashBoard() {
		logIn("alice");
		Launcher l = start(Launcher.class, null);
		// Only the target is checked here, not whether the launcher finishes.
		assertEquals(DashBoard.class.getName(), nextStarted(l).getComponent().getClassName());
	}
}
