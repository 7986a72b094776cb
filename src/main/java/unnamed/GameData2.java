/*
 * Loads four binary tables from a resource archive on demand, keeps them in fields until they are
 * unloaded, and answers lookups on them; it also keeps the highest unlocked level and six best
 * scores in a record store. loadTable maps a table id from 0 to 3 to an archive resource and
 * parses it with a DataInputStream, but only when that table is not already held. The level, pair,
 * object and frame getters all read those fields directly, so each needs its table loaded first.
 * unlockNextLevel and resetLevelProgress change the progress values and then call saveProgress,
 * which rewrites the whole store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameData2
{
	/**
	 * Indexed by table id in loadTable, so only ids 0 to 3 are valid; each entry is the archive
	 * resource holding that table.
	 */
	private static final short[] resourceIds = new short[]
	{ 229, 246, 31, 202 };
	private ResourceFile loader;
	public short[] imageIds;
	public long[] imageMasks;
	private int[][] tableData;
	public int maxUnlocked;
	private short[] pairTable;
	private int[] intPairTable;
	private short[] objectTable;
	private short[] objectFields;
	private short[] frameIndex;
	private int[][][][] frameTable;
	private byte[][] frameFlags;
	private int[] bestScores = new int[6];

	public GameData2(ResourceFile pArchive)
	{
		loader = pArchive;
	}

	/**
	 * The stream is opened before the cached check, so it is opened and closed even when the table
	 * is already loaded; the short-circuit || then returns true without parsing.
	 */
	public final boolean loadTable(int pTableId)
	{
		InputStream stream = loader.openStream(resourceIds[pTableId]);
		boolean result = false;
		
		switch (pTableId)
		{
		case 0:
				result = tableData != null || readLevels(stream);
				break;

		case 1:
				result = objectTable != null || readObjectTables(stream);
				break;

		case 2:
				// Either frame field being non-null counts as loaded.
				result = frameTable != null || frameIndex != null || readFrameTables(stream);
				break;

		case 3:
				result = pairTable != null || intPairTable != null || readPairTables(stream);
				break;
		}

		try
		{
			stream.close();
		}
		catch (IOException localIOException)
		{
			// irrelevant
		}

		return result;
	}

	/**
	 * Unloading table 0 keeps imageIds and imageMasks, and unloading table 2 keeps frameFlags,
	 * because only the fields tested in loadTable are cleared; the next loadTable re-reads the
	 * resource.
	 */
	public final void unloadTable(int pTableId)
	{
		switch (pTableId)
		{
		case 0:
				tableData = null;
				return;

		case 1:
				objectTable = null;
				return;

		case 2:
				frameTable = null;
				frameIndex = null;
				return;

		case 3:
				pairTable = null;
				intPairTable = null;
		}
	}

	public final int getLevelCount()
	{
		return tableData.length;
	}

	public final int getLevelValue(int pLevelIndex, int pValueIndex)
	{
		return tableData[pLevelIndex][pValueIndex];
	}

	/**
	 * Each level row has a five-int header followed by 8 ints per entry, e.g. entry 2, field 3
	 * reads index 5 + 16 + 3 = 24.
	 */
	public final int getLevelEntry(int pLevelIndex, int pEntryIndex, int pFieldIndex)
	{
		int[] data = tableData[pLevelIndex];
		int offset = 5 + pEntryIndex * 8;
		return data[offset + pFieldIndex];
	}

	/**
	 * Matches slot 1 of each row, the first of the four trailing shorts; when no row matches it
	 * returns 0, the same result as a match on the first level.
	 */
	public final int findLevelIndex(int pTag)
	{
		for (int i = 0; i < tableData.length; i++)
		{
			if (tableData[i][1] == pTag)
			{
				return i;
			}
		}
		return 0;
	}

	public final int getLevelExtra(int pLevelIndex)
	{
		return tableData[pLevelIndex][4];
	}

	/**
	 * The new limit is capped at the level count and never lowers maxUnlocked; the score is
	 * recorded before saving so both persist in one write.
	 */
	public final void unlockNextLevel()
	{
		GameCanvas scene = GameCanvas.getInstance();
		int currentLevel = scene.levelIndex;

		maxUnlocked = Math.max(Math.min(currentLevel + 1, getLevelCount()), maxUnlocked);
		recordBest(currentLevel, GameCanvas.getTotalScore());
		saveProgress();
	}

	/**
	 * Stream layout: short key count, then (short, long) pairs; byte level count; per level a byte
	 * entry count, entries of one long and six shorts, then four shorts stored in slots 1 to 4
	 * after the entries.
	 */
	private boolean readLevels(InputStream pStream)
	{
		DataInputStream in = new DataInputStream(pStream);

		try
		{
			int keyCount = in.readShort();
			short[] outShort = new short[keyCount];
			long[] outHex = new long[keyCount];

			for (int i = 0; i < keyCount; i++)
			{
				outShort[i] = in.readShort();
				outHex[i] = in.readLong();
			}

			imageIds = outShort;
			imageMasks = outHex;

			int tableCount = in.readByte();
			tableData = new int[tableCount][];

			for (int t = 0; t < tableCount; t++)
			{
				int count = in.readByte();
				int[] arr = new int[5 + count * 8];
				arr[0] = count;
				int k = 5;
				for (int i = 0; i < count; i++)
				{
					long hex = in.readLong();
					// распаковываем long в 2 int

					arr[k + 0] = (int) (hex & 0xffffffff);
					// The arithmetic shift brings the high 32 bits down and the cast keeps them as
					// the second int.
					arr[k + 1] = (int) (hex >> 32);
					for (int s = 2; s < 8; s++)
					{
						arr[k + s] = in.readShort();
					}
					k += 8;
				}
				// теперь читать 4 дополнительных short
				for (int s = 1; s < 5; s++)
				{
					arr[s] = in.readShort();
				}
				tableData[t] = arr;
				
			}
			return true;
		}
		catch (IOException localIOException)
		{
		}
		return false;
	}

	/**
	 * Linear scan over (key, subkey, value) triples where the first match wins; table 3 must be
	 * loaded.
	 */
	public final short lookupPair(short pKey, short pSubKey, short pDefault)
	{
		short[] data = pairTable;

		for (int i = 0; i < data.length; i += 3)
		{
			if ((data[i] == pKey) && (data[(i + 1)] == pSubKey))
			{
				return data[(i + 2)];
			}
		}

		return pDefault;
	}

	public final int lookupIntPair(int pKey, int pSubKey, int pDefault)
	{
		int[] data = intPairTable;

		for (int i = 0; i < data.length; i += 3)
		{
			if ((data[i] == pKey) && (data[(i + 1)] == pSubKey))
			{
				return data[(i + 2)];
			}
		}

		return pDefault;
	}

	/**
	 * Layout: short count of (short, byte, short) triples, then short count of (short, byte, int)
	 * triples; both fields are replaced only after both lists are read, so a failed read leaves
	 * the previous tables.
	 */
	private boolean readPairTables(InputStream pStream)
	{
		DataInputStream in = new DataInputStream(pStream);

		try
		{
			int shortTriples = in.readShort();
			short[] outShort = new short[shortTriples * 3];

			int idx = 0;
			while (idx < outShort.length)
			{
				outShort[(idx++)] = readShortValue(in);
				outShort[(idx++)] = (short) in.readByte();
				outShort[(idx++)] = readShortValue(in);
			}

			int intTriples = in.readShort();
			int[] outHex = new int[intTriples * 3];

			idx = 0;
			while (idx < outHex.length)
			{
				outHex[(idx++)] = readShortValue(in);
				outHex[(idx++)] = in.readByte();
				outHex[(idx++)] = in.readInt();
			}

			pairTable = outShort;
			intPairTable = outHex;
		}
		catch (IOException ex)
		{
			System.out.println(ex);
			return false;
		}

		return true;
	}

	private short readShortValue(DataInputStream pStream) throws IOException
	{
		return pStream.readShort();
	}

	/**
	 * objectTable holds three shorts per object, and slot 0 is tested as a bit set.
	 */
	public final boolean hasFlag(int pIndex, int pFlag)
	{
		return (objectTable[(pIndex * 3 + 0)] & pFlag) != 0;
	}

	public final int getTableValue(int pIndex, int pField)
	{
		// Returns -1 for an index outside the table, but pField is not checked and must be 0 to 2.
		if ((pIndex < 0) || (pIndex * 3 >= objectTable.length)) return -1;

		return objectTable[(pIndex * 3 + pField)];
	}

	/**
	 * Returns the array offset of the matching five-short row, a multiple of 5, which
	 * getObjectField expects as pIndex.
	 */
	public final int findObjectIndex(int pType)
	{
		short[] map = objectFields;
		for (int i = 0; i < map.length; i += 5)
		{
			if (map[i] == pType) return i;
		}

		new StringBuffer().append("could not find objectToWeaponData for object type: ").append(pType).toString();
		return -1;
	}

	public final int getObjectField(int pIndex, int pField)
	{
		return objectFields[(pIndex + pField)];
	}

	/**
	 * Layout: byte count of (short, unsigned byte, signed byte) triples, then byte count of rows
	 * of five shorts.
	 */
	private boolean readObjectTables(InputStream pStream)
	{
		DataInputStream in = new DataInputStream(pStream);

		try
		{
			int count = in.readByte();

			short[] table = new short[count * 3];
			for (int i = 0; i < table.length; i += 3)
			{
				table[(i + 0)] = in.readShort();
				table[(i + 1)] = (short) in.readUnsignedByte();
				table[(i + 2)] = (short) in.readByte();
			}

			objectTable = table;

			count = in.readByte();
			table = new short[count * 5];

			for (int i = 0; i < table.length; i++)
			{
				table[i] = in.readShort();
			}

			objectFields = table;
		}
		catch (IOException ex)
		{
			System.out.println(ex);
			return false;
		}

		return true;
	}

	/**
	 * Returns null for -1 or any index past the end of its level in the [animation][loop][column]
	 * nesting.
	 */
	public final int[] getFrame(int pAccessAnim, int pLoop, int pAction)
	{
		int[][][][] table = frameTable;

		if (pAccessAnim == -1) return null;

		if (pAccessAnim >= table.length) return null;

		if (pLoop >= table[pAccessAnim].length)
		{
			return null;
		}

		if (pAction >= table[pAccessAnim][pLoop].length)
		{
			return null;
		}

		return table[pAccessAnim][pLoop][pAction];
	}

	/**
	 * An action array holds its id at 0 and then three ints per part, so length 10 gives 3 parts.
	 */
	public final int getFrameCount(int[] pAction)
	{
		return (pAction.length - 1) / 3;
	}

	public final int getFrameId(int[] pAction)
	{
		return pAction[0];
	}

	/**
	 * Part p occupies indexes 1 + 3p to 3 + 3p.
	 */
	public final int getPartKind(int[] pAction, int pPartIndex)
	{
		return pAction[(1 + (pPartIndex * 3 + 0))];
	}

	public final int getPartValue(int[] pAction, int pPartIndex)
	{
		return pAction[(1 + (pPartIndex * 3 + 1))];
	}

	public final int getPartOffset(int[] pAction, int pPartIndex)
	{
		return pAction[(1 + (pPartIndex * 3 + 2))];
	}

	/**
	 * frameFlags holds one byte per loop; an animation with no loops yields 0.
	 */
	public final int getFlag(int pStateId, int pIndex)
	{
		if (frameFlags[pStateId].length > 0)
		{
			return frameFlags[pStateId][(pIndex * 1 + 0)];
		}

		return 0;
	}

	/**
	 * Layout: byte animation count; per animation a short and a byte loop count; per loop a flag
	 * byte and a byte column count; per column an int, a byte piece count and pieces of (byte,
	 * int, short). The fields are assigned only after the whole stream is read.
	 */
	private boolean readFrameTables(InputStream pStream)
	{
		DataInputStream in = new DataInputStream(pStream);

		try
		{
			int animCount = in.readByte();
			short[] archOff = new short[animCount];
			int[][][][] animations = new int[animCount][][][];
			byte[][] flags = new byte[animCount][];

			for (int a = 0; a < animCount; a++)
			{
				archOff[a] = readRawShort(in);

				int loopCount = in.readByte();
				animations[a] = new int[loopCount][][];

				int stride = 1;
				flags[a] = new byte[loopCount * stride];

				for (int l = 0; l < loopCount; l++)
				{
					flags[a][(l * 1 + 0)] = in.readByte();

					int colCount = in.readByte();
					animations[a][l] = new int[colCount][];

					for (int c = 0; c < colCount; c++)
					{
						int sound = in.readInt();
						int pieceCount = in.readByte();
						int[] hexParts = new int[1 + pieceCount * 3];
						animations[a][l][c] = hexParts;

						hexParts[0] = sound;

						for (int p = 0; p < pieceCount; p++)
						{
							hexParts[(p * 3 + 0 + 1)] = in.readByte();
							hexParts[(p * 3 + 1 + 1)] = in.readInt();
							hexParts[(p * 3 + 2 + 1)] = readRawShort(in);
						}
					}
				}
			}
			frameIndex = archOff;
			frameTable = animations;

			frameFlags = flags;

			return true;
		}
		catch (IOException ex)
		{
			return false;
		}

	}

	private short readRawShort(DataInputStream pStream) throws IOException
	{
		return pStream.readShort();
	}

	/**
	 * Only raises the stored score, and pLevel must be below 6.
	 */
	public final void recordBest(int pLevel, int pScore)
	{
		if (bestScores[pLevel] < pScore)
		{
			bestScores[pLevel] = pScore;
		}
	}

	public final int getBest(int pLevel)
	{
		return bestScores[pLevel];
	}

	public final void resetProgress()
	{
		// -1 is the reset value; resetLevelProgress uses 0 instead.
		maxUnlocked = -1;

		for (int i = 0; i < bestScores.length; i++)
		{
			bestScores[i] = 0;
		}
	}

	/**
	 * Record 1 holds an int marker 87, maxUnlocked and six ints of best scores. Any other marker,
	 * or any exception such as the store not existing since it is opened without create, resets
	 * and writes fresh defaults.
	 */
	public final void loadProgress()
	{
		int version = 0;
		RecordStore rs = null;
		DataInputStream dis = null;
		ByteArrayInputStream bis = null;
		try
		{
			rs = RecordStore.openRecordStore("simpsons_dat", false);

			byte[] data = rs.getRecord(1);
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);

			version = dis.readInt();

			if (version == 87)
			{
				maxUnlocked = dis.readInt();

				for (int i = 0; i < bestScores.length; i++)
				{
					bestScores[i] = dis.readInt();
				}
			}
			else
			{
				resetProgress();
				saveProgress();
			}
			
		}
		catch (Exception ex2)
		{
			resetProgress();
			saveProgress();
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
				if (bis != null)
				{
					bis.close();
				}
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception ex2)
			{
			}
		}
	}

	public final boolean saveProgress()
	{
		String name = "simpsons_dat";
		try
		{
			// Deleting first means the reopened store is empty, so addRecord is used and creates
			// record id 1, the id loadProgress reads.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception localException)
		{
		}

		boolean error = false;
		RecordStore rs = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			dos.writeInt(87);
			dos.writeInt(maxUnlocked);

			for (int i = 0; i < bestScores.length; i++)
			{
				dos.writeInt(bestScores[i]);
			}

			byte[] data = bos.toByteArray();
			rs = RecordStore.openRecordStore(name, true);

			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			error = true;
		}

		// A failure while closing also makes the result false.
		try
		{
			dos.close();
			bos.close();
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception ex2)
		{
			error = true;
		}

		return !error;
	}

	/**
	 * Unlike resetProgress it sets 0 and keeps the best scores.
	 */
	public final void resetLevelProgress()
	{
		maxUnlocked = 0;
		saveProgress();
	}
}
