/*
 * Serializes the hero and the game's progress into one RMS record in the store named save, and
 * reads it back. save writes the hero through its own save method, then the stage byte, the
 * expansion flag as an int and four booleans. load reads the same fields in the same order, so a
 * field added to one must go at the same place in the other. Both methods catch every exception
 * and print its trace.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save: one RMS record holding the hero (PlayerCharacter.save) and the progress flags.
 */
final class Settings {
	final Progress progress = new Progress();

	static final class Progress {
		boolean enhanceFailed, enhanceRecovered, enhanceSafe;
	}

	final void save(boolean hideLoading) {
		Game game = Game.instance;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			game.player.save(out);
			out.writeByte(game.stage);
			out.writeInt(GameCore.expansionUnlocked);
			out.writeBoolean(game.escaped);
			out.writeBoolean(progress.enhanceFailed);
			out.writeBoolean(progress.enhanceRecovered);
			out.writeBoolean(progress.enhanceSafe);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// An empty store means this is the first save; addRecord in a new store gives id 1,
			// which setRecord and load then address.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The saved hero with the progress restored, or null when nothing is saved.
	final PlayerCharacter load() {
		try {
			// Opened with create set to true, so on a first run the store is empty and load
			// returns null instead of throwing.
			RecordStore store = RecordStore.openRecordStore("save", true);
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			if (data == null) {
				return null;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			PlayerCharacter player = PlayerCharacter.load(in);
			// Stage and flags are written straight into shared game state; only the hero is
			// returned.
			Game.instance.stage = in.readByte();
			GameCore.expansionUnlocked = in.readInt();
			Game.instance.escaped = in.readBoolean();
			progress.enhanceFailed = in.readBoolean();
			progress.enhanceRecovered = in.readBoolean();
			progress.enhanceSafe = in.readBoolean();
			return player;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
