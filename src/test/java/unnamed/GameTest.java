package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

import harness.MidletRunner;

@RunWith(MidletRunner.class)
public class GameTest {
	static GameCore core(Object s) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("engine"); f.setAccessible(true); return (GameCore) f.get(s);
	}
	static Object current() throws Exception { Thread.sleep(300); return GameMidlet.display.getCurrent(); }
	@Test
	public void explore() throws Exception {
		Game g = Scene.game();
		PlayerCharacter p = g.player;
		// partner KO
		g.partner.takeDamage(100000);
		Object cur = current();
		System.out.println("partner KO -> " + cur.getClass().getName() + " offer " + (cur instanceof GameScreen ? ((Object) core(cur).listStart[0]) : "") + " partner dead " + g.partner.isDead());
		g = Scene.game();
		// hero death
		p.stunned = 0;
		p.takeDamage(100000);
		System.out.println("hero action " + p.action + " hp " + p.hp);
		for (int i = 0; i < 40 && !(GameMidlet.display.getCurrent() instanceof GameScreen); i++) Scene.tick(1);
		cur = current();
		System.out.println("hero dead -> " + cur.getClass().getName() + " " + core(cur).listStart[0]);
		((GameScreen) cur).keyPressed(-7); Thread.sleep(300); 
		System.out.println("mode after back " + core(cur).screenMode);
		((GameScreen) cur).keyPressed(-7); Thread.sleep(500);
		System.out.println("current " + GameMidlet.display.getCurrent().getClass().getName() + " hero hp " + p.hp + " dead " + p.isDead() + " units " + g.units.size() + " pos " + p.posX);
		g = Scene.game();
		// stage clear: kill all
		for (int i = 0; i < g.units.size(); i++) ((Unit) g.units.elementAt(i)).visible = true;
		Scene.tick(1);
		System.out.println("stage now " + g.stage + " units " + g.units.size());
		for (int i = 0; i < g.units.size(); i++) ((Unit) g.units.elementAt(i)).visible = true;
		Scene.tick(1);
		cur = current();
		System.out.println("stage " + g.stage + " -> " + cur.getClass().getName() + (cur instanceof GameScreen ? " max " + core(cur).maxCount + " " + core(cur).listStart[core(cur).listStart.length - 2] : ""));
		assertTrue(true);
	}
}
