package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.MidletRunner;

@RunWith(MidletRunner.class)
public class GameTest {
	@Test
	public void loads() throws Exception {
		while (Game.instance == null || Game.loadProgress(Game.instance) < 40) {
			Thread.sleep(50);
		}
		System.out.println("shown=" + Game.instance.isShown() + " units=" + Game.instance.units.size() + " loader=" + Game.class.getClassLoader());
		assertTrue(Game.instance.player != null);
	}
}
