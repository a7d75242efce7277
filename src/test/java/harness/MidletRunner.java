package harness;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet once in a headless MicroEmulator (memory RMS, game.jad's properties) and runs
 * each test class inside the MIDlet's class loader, so that tests see the running game's classes.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	private static MIDletClassLoader loader;

	public MidletRunner(Class<?> test) throws Exception {
		super(boot().loadClass(test.getName()));
	}

	private static synchronized ClassLoader boot() throws Exception {
		if (loader == null) {
			Headless headless = new Headless();
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common common = (Common) field.get(headless);
			common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "com.fenroto.client.GameMidlet", "--propertiesjad", "game.jad")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			common.initMIDlet(true);
			loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
			for (String name : new String[] { "org.junit.Test", "org.junit.Before", "org.junit.Assert", "org.junit.runner.RunWith", "harness.MidletRunner" }) {
				loader.disableClassPreporcessing(name);
			}
		}
		return loader;
	}
}
