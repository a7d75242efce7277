/*
 * Hands JUnit each test class as reloaded through the MIDlet's class loader, so the test's
 * references to game types resolve to the classes and static state that the emulator is running.
 * boot sets up the emulator only once, under the class lock, and later runners reuse the stored
 * loader. Tests clear and read the static requests list to check what the game asked the platform
 * for.
 */
package harness;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet once in a headless MicroEmulator (memory RMS, game.jad's properties) and runs
 * each test class inside the MIDlet's class loader, so that tests see the running game's classes.
 * The MIDlet's platform requests and its notifyDestroyed are recorded in requests, not carried out.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	/**
	 * A Vector, so additions made on the emulator's threads are synchronized; tests clear it
	 * before they act.
	 */
	public static final List<String> requests = new Vector<String>();
	private static MIDletClassLoader loader;

	public MidletRunner(Class<?> test) throws Exception {
		super(boot().loadClass(test.getName()));
	}

	private static synchronized ClassLoader boot() throws Exception {
		if (loader == null) {
			Headless headless = new Headless();
			// Headless keeps its Common in a private field, read by reflection so that parameters
			// can be set before the MIDlet starts.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common common = (Common) field.get(headless);
			common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "com.fenroto.client.GameMidlet", "--propertiesjad", "game.jad")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
			// The proxy is installed before initMIDlet, so the MIDlet talks to it from its first
			// call.
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MidletRunner.class.getClassLoader(), new Class<?>[] { MicroEmulator.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							String name = method.getName();
							if (name.equals("platformRequest") || name.equals("notifyDestroyed")) {
								requests.add(name + (args[0] instanceof String ? " " + args[0] : ""));
								// platformRequest answers false, meaning the MIDlet need not exit
								// before the request is handled; notifyDestroyed returns nothing.
								return name.equals("platformRequest") ? Boolean.FALSE : null;
							}
							return method.invoke(emulator, args);
						}
					}));
			common.initMIDlet(true);
			loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
			// JUnit's annotation and assertion types and this runner are exempted from the
			// loader's class preprocessing.
			for (String name : new String[] { "org.junit.Test", "org.junit.Before", "org.junit.Assert", "org.junit.FixMethodOrder",
					"org.junit.runners.MethodSorters", "org.junit.runner.RunWith", "harness.MidletRunner" }) {
				loader.disableClassPreporcessing(name);
			}
		}
		return loader;
	}
}
