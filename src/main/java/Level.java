/*
 * Holds one loaded game level. load parses a level byte record into a title, a map id, an entry
 * table, Actor objects, a text table and a blob table, and builds a TileMap when the map id is not
 * -1. Each frame, updateAll runs a fixed chain of passes over the sprites vector: init, spawn,
 * update, collisions, terrain, height, linking and scrolling. draw applies screen shake, renders
 * the map, draws the visible actors in depth order and then draws timed effects. The static shake
 * fields and the camera shift statics on TileMap and Actor are shared by all instances. clearLevel
 * keeps actors of persistent types, so they carry into the next load.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level
{
	public String title;
	/**
	 * Map resource number read from the record; -1 means the level has no TileMap.
	 */
	private int mapId;
	public DataFile dataFile;
	public Vector sprites = new Vector();
	/**
	 * Decoded strings from the level's text block; stays null when the block holds no strings.
	 */
	private String[] texts;
	/**
	 * Raw byte chunks from the level's blob block, returned by getBlob; stays null when the block
	 * is empty.
	 */
	private byte[][] blobs;
	/**
	 * One row of nine ints per entry record; only row 0 columns 0 and 6 are passed on by this
	 * class, to the TileMap constructor.
	 */
	private int[][] entries;
	/**
	 * Actor the camera follows while both cursor coordinates are -1.
	 */
	private Actor selectedSprite;
	/**
	 * Fixed scroll target; -1 in both coordinates means follow selectedSprite instead.
	 */
	private int cursorX = -1;
	private int cursorY = -1;
	public TileMap tileMap;
	/**
	 * Read by updateShake: the type picks the axes, the amount gives the shift size, and the time
	 * counts frames down.
	 */
	public static int shakeType;
	public static int shakeAmount;
	public static int shakeTime;
	/**
	 * Five effect slots held in parallel arrays with the four below; a null entry marks a free
	 * slot.
	 */
	private Sprite[] effects = new Sprite[5];
	private int[] effectX = new int[5];
	private int[] effectY = new int[5];
	private int[] effectTimers = new int[5];
	private boolean[] effectFixed = new boolean[5];

	public Level(byte[] dataBytes, DataFile df)
	{
		load(dataBytes, df);
	}

	public final void load(byte[] dataBytes, DataFile df)
	{
		// Clears the previous level's data but keeps actors of persistent types. This means the
		// sprites vector may already hold actors before any are parsed.
		clearLevel(false);
		dataFile = df;
		// The first six bytes of the record are not read, so the 4-byte title length starts at
		// offset 6.
		int pos = 5;

		pos += 1;

		byte[] lenBytes = new byte[4];
		System.arraycopy(dataBytes, pos, lenBytes, 0, lenBytes.length);
		pos += lenBytes.length;

		int titleLen = GameCanvas.readInt32(lenBytes);
		byte[] titleBytes = new byte[titleLen];
		System.arraycopy(dataBytes, pos, titleBytes, 0, titleBytes.length);
		pos += titleBytes.length;
		title = GameCanvas.decodeUtf16(titleBytes);

		byte[] mapBytes = new byte[4];
		System.arraycopy(dataBytes, pos, mapBytes, 0, mapBytes.length);
		pos += mapBytes.length;
		mapId = GameCanvas.readInt32(mapBytes);

		byte[] entryCountBytes = new byte[4];
		System.arraycopy(dataBytes, pos, entryCountBytes, 0, entryCountBytes.length);
		pos += entryCountBytes.length;
		int numEntriesToRead = GameCanvas.readInt32(entryCountBytes);
		if (numEntriesToRead > 0)
		{
			// Each entry record is 27 bytes: a 4-byte int, three single signed bytes, then five
			// 4-byte ints, stored in columns 0 to 8.
			entries = new int[numEntriesToRead][9];
			int entry = 0;
			while (entry < numEntriesToRead)
			{
				byte[] buffer4Bytes = new byte[4];
				System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
				pos += buffer4Bytes.length;
				entries[entry][0] = GameCanvas.readInt32(buffer4Bytes);
				
				byte[] buffer1Bytes = new byte[1];
				System.arraycopy(dataBytes, pos, buffer1Bytes, 0, buffer1Bytes.length);
				pos += buffer1Bytes.length;
				entries[entry][1] = buffer1Bytes[0];
				
				buffer1Bytes = new byte[1];
				System.arraycopy(dataBytes, pos, buffer1Bytes, 0, buffer1Bytes.length);
				pos += buffer1Bytes.length;
				entries[entry][2] = buffer1Bytes[0];
				
				buffer1Bytes = new byte[1];
				System.arraycopy(dataBytes, pos, buffer1Bytes, 0, buffer1Bytes.length);
				pos += buffer1Bytes.length;
				entries[entry][3] = buffer1Bytes[0];
				
				buffer4Bytes = new byte[4];
				System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
				pos += buffer4Bytes.length;
				entries[entry][4] = GameCanvas.readInt32(buffer4Bytes);
				
				buffer4Bytes = new byte[4];
				System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
				pos += buffer4Bytes.length;
				entries[entry][5] = GameCanvas.readInt32(buffer4Bytes);
				
				buffer4Bytes = new byte[4];
				System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
				pos += buffer4Bytes.length;
				entries[entry][6] = GameCanvas.readInt32(buffer4Bytes);
				
				buffer4Bytes = new byte[4];
				System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
				pos += buffer4Bytes.length;
				entries[entry][7] = GameCanvas.readInt32(buffer4Bytes);
				
				buffer4Bytes = new byte[4];
				System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
				pos += buffer4Bytes.length;
				entries[entry][8] = GameCanvas.readInt32(buffer4Bytes);
				
				entry++;
			}
		}
		if (mapId != -1)
		{
			// The map resource name uses the id in lowercase hex, so mapId 26 loads
			// "/cmpx/1a.cmpx". With no entries, the map gets -1 and 0 in place of the entry
			// values.
			tileMap = new TileMap(
					GameCanvas.readResource("/cmpx/"+Integer.toHexString(mapId)+".cmpx"),
					numEntriesToRead > 0 ? entries[0][0] : -1,
					numEntriesToRead > 0 ? entries[0][6] : 0
					);
		}

		byte[] spriteCountBytes = new byte[4];
		System.arraycopy(dataBytes, pos, spriteCountBytes, 0, spriteCountBytes.length);
		pos += spriteCountBytes.length;
		int spriteCount = GameCanvas.readInt32(spriteCountBytes);
		for (int i = 0; i < spriteCount; i++)
		{
			byte[] typeIdBytes = new byte[4];
			System.arraycopy(dataBytes, pos, typeIdBytes, 0, typeIdBytes.length);
			pos += typeIdBytes.length;
			int typeId = GameCanvas.readInt32(typeIdBytes);
			Actor s = new Actor(typeId, this);
			
			// The number of 4-byte properties per sprite record comes from the DataFile entry for
			// this type, so the record length depends on dataFile and cannot be known from the level
			// bytes alone.
			int propertyCount = dataFile.getChildCount(s.typeIndex);
			for (int prop = 0; prop < propertyCount; prop++)
			{
				byte[] propBytes = new byte[4];
				System.arraycopy(dataBytes, pos, propBytes, 0, propBytes.length);
				pos += propBytes.length;
				s.setProperty(prop, GameCanvas.readInt32(propBytes));
			}
			
			byte[] flagBytes = new byte[1];
			System.arraycopy(dataBytes, pos, flagBytes, 0, flagBytes.length);
			pos += flagBytes.length;
			byte conditionFlag = flagBytes[0];
			// A nonzero flag byte is followed by four 4-byte condition ints. A zero flag means no
			// condition bytes follow.
			if (conditionFlag != 0)
			{
				int[] conditions = new int[4];

				for (int c = 0; c < 4; c++)
				{
					byte[] conditionBytes = new byte[4];
					System.arraycopy(dataBytes, pos, conditionBytes, 0, conditionBytes.length);
					pos += conditionBytes.length;
					conditions[c] = GameCanvas.readInt32(conditionBytes);
				}

				s.setCondition(conditions);
			}
			// An actor whose getTypeId() is 1 is dropped when findPlayer already finds an actor,
			// for example one kept by clearLevel(false). Its bytes are still consumed, so parsing
			// stays aligned.
			if (findPlayer() == null || s.getTypeId()!= 1)
			{
				sprites.addElement(s);
			}
		}
		byte[] textSizeBytes = new byte[4];
		System.arraycopy(dataBytes, pos, textSizeBytes, 0, textSizeBytes.length);
		pos += textSizeBytes.length;
		int textSize = GameCanvas.readInt32(textSizeBytes);
		// Text offsets are relative to oldPos, which points just past the block size field, not to
		// pos.
		int oldPos = pos;
		// the four bytes after the block size are skipped
		pos += 4;
		byte[] textCountBytes = new byte[4];
		System.arraycopy(dataBytes, pos, textCountBytes, 0, textCountBytes.length);
		pos += textCountBytes.length;
		int textCount = GameCanvas.readInt32(textCountBytes);
		if (textCount != 0)
		{
			int last = 0;
			int[] textOffsets = new int[textCount];
			texts = new String[textCount];
			for (int txtLoc = 0; txtLoc < textCount; txtLoc++)
			{
				byte[] offsetBytes = new byte[4];
				System.arraycopy(dataBytes, pos, offsetBytes, 0, offsetBytes.length);
				pos += offsetBytes.length;
				textOffsets[txtLoc] = GameCanvas.readInt32(offsetBytes);
			}

			// String i spans offsets i to i+1, and the last one runs to textSize. For example,
			// textSize 20 and offsets {8, 14} give two 6-byte strings at bytes 8 to 13 and 14 to
			// 19 of the block.
			for (int txt = 0; txt < textCount-1; txt++)
			{
				byte[] textBytes = new byte[textOffsets[txt+1]-textOffsets[txt]];
				System.arraycopy(dataBytes, oldPos+textOffsets[txt], textBytes, 0, textBytes.length);
				texts[txt] = GameCanvas.decodeUtf16(textBytes);
			}

			last = textCount-1;
			byte[] lastTextBytes = new byte[textSize-textOffsets[last]];
			System.arraycopy(dataBytes, oldPos+textOffsets[last], lastTextBytes, 0, lastTextBytes.length);
			texts[last] = GameCanvas.decodeUtf16(lastTextBytes);
		}
		// The next block is found by jumping textSize bytes from the block start, not from where
		// the offset table ended.
		oldPos += textSize;
		pos = oldPos;
		byte[] buffer4Bytes = new byte[4];
		System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
		pos += buffer4Bytes.length;
		int blobSize = GameCanvas.readInt32(buffer4Bytes);
		oldPos = pos;
		// the four bytes after the block size are skipped
		pos += 4;
		buffer4Bytes = new byte[4];
		System.arraycopy(dataBytes, pos, buffer4Bytes, 0, buffer4Bytes.length);
		pos += buffer4Bytes.length;
		int blobCount = GameCanvas.readInt32(buffer4Bytes);
		if (blobCount != 0)
		{
			int[] blobOffsets = new int[blobCount];
			blobs = new byte[blobCount][];
			for (int i = 0; i < blobCount; i++)
			{
				byte[] offsetBytes = new byte[4];
				System.arraycopy(dataBytes, pos, offsetBytes, 0, offsetBytes.length);
				pos += offsetBytes.length;
				blobOffsets[i] = GameCanvas.readInt32(offsetBytes);
			}

			// Blobs are sliced like the texts: blob k spans offsets k to k+1, and the last runs to
			// blobSize. Each slice is copied into its own array.
			for (int k = 0; k < blobCount-1; k++)
			{
				blobs[k] = new byte[blobOffsets[k+1]-blobOffsets[k]];
				System.arraycopy(dataBytes, oldPos+blobOffsets[k], blobs[k], 0, blobs[k].length);
			}

			blobs[blobCount-1] = new byte[blobSize-blobOffsets[blobCount-1]];
			System.arraycopy(dataBytes, oldPos+blobOffsets[blobCount-1], blobs[blobCount-1], 0, blobs[blobCount-1].length);
		}

		// Spawned actors load properties and sprites only after texts and blobs are stored. This
		// covers actors added by this load as well as any kept from the previous level.
		for (int k = 0; k < sprites.size(); k++)
		{
			Actor s = (Actor)sprites.elementAt(k);
			if (s.needsSpawn)
			{
				s.loadProperties();
				s.loadSprite();
			}
		}
	}

	/**
	 * Calls loadSprite on every actor, including ones whose needsSpawn is false.
	 */
	public final void refreshSprites()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			s.loadSprite();
		}
	}

	/**
	 * Effects not marked fixed are drawn in map space, shifted by the tile map offset. Fixed
	 * effects, or any effect when there is no map, use their stored coordinates as is.
	 */
	private void drawEffects(Graphics g)
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				if (effectFixed[i] || tileMap == null)
				{
					effects[i].setPosition(effectX[i], effectY[i]);
				}
				else
				{
					effects[i].setPosition(effectX[i]+tileMap.offsetX, effectY[i]+tileMap.offsetY);
				}
				effects[i].draw(g);
				effects[i].update();
				// The timer drops once per draw, and the slot is released when it reaches exactly
				// 0. A timer of 3 therefore shows the effect for three frames.
				effectTimers[i]--;
				if (effectTimers[i] == 0)
				{
					GameCanvas.releaseSprite(effects[i], true);
					effects[i] = null;
				}
			}
		}
	}

	public final void checkKeyTrigger()
	{
		System.out.println("检测按键触发");
		Actor hero = findPlayer();
		// The probe point lies 12 units in front of the hero: direction 0 toward smaller y, 1
		// toward larger y, 2 toward smaller x, 3 toward larger x. Any other direction leaves the
		// probe at (0, 0).
		int x = 0;
		int y = 0;
		switch (hero.direction) {
			case 0:
				x = hero.getValue(2);
				y = hero.getValue(3)-12;
				break;
			case 1:
				x = hero.getValue(2);
				y = hero.getValue(3)+12;
				break;
			case 2:
				x = hero.getValue(2)-12;
				y = hero.getValue(3);
				break;
			case 3:
				x = hero.getValue(2)+12;
				y = hero.getValue(3);
		}
		
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			// Every ready non-player actor that the hero would touch at the probe point gets
			// action 5, with the hero passed as the other actor.
			if (s.type != GameCanvas.playerType && s.isReady() && hero.checkCollision(x, y, false, s))
			{
				s.tryAction(5, null, hero);
			}
		}
	}

	private void updateShake()
	{
		if (shakeTime > 0)
		{
			// The counter is decremented before the shift is applied, and a count that reaches 0
			// resets at once. A shakeTime of 3 therefore shifts the view for two frames.
			shakeTime -= 1;
			int shakeXValue = 0;
			int shakeYValue = 0;
			// Types 0 and 4 shift only x, 2 and 6 only y, and 1, 3, 5 and 7 both axes, each by
			// |shakeAmount|. Any other type sets both shifts to 0. The shift keeps the same sign
			// on every frame.
			switch (shakeType)
			{
				case 0:
					shakeXValue = Math.abs(shakeAmount);
					break;
				case 1:
					shakeXValue = Math.abs(shakeAmount);
					shakeYValue = Math.abs(shakeAmount);
					break;
				case 2:
					shakeYValue = Math.abs(shakeAmount);
					break;
				case 3:
					shakeYValue = Math.abs(shakeAmount);
					shakeXValue = Math.abs(shakeAmount);
					break;
				case 4:
					shakeXValue = Math.abs(shakeAmount);
					break;
				case 5:
					shakeXValue = Math.abs(shakeAmount);
					shakeYValue = Math.abs(shakeAmount);
					break;
				case 6:
					shakeYValue = Math.abs(shakeAmount);
					break;
				case 7:
					shakeYValue = Math.abs(shakeAmount);
					shakeXValue = Math.abs(shakeAmount);
			}
			TileMap.cameraShiftX = Actor.cameraX = shakeXValue;
			TileMap.cameraShiftY = Actor.cameraY = shakeYValue;

			if (shakeTime <= 0) {
				resetShake();
			}
		}
	}

	private static void resetShake()
	{
		TileMap.cameraShiftY = 0;
		TileMap.cameraShiftX = 0;
		Actor.cameraY = 0;
		Actor.cameraX = 0;
	}

	public final void draw(Graphics g)
	{
		// Shake runs before the map render, so this frame's map and actors use the camera shift it
		// sets.
		updateShake();
		if (tileMap != null)
		{
			tileMap.renderFrame(g);
		}

		drawSprites(g);
		drawEffects(g);
	}

	/**
	 * Calls startActions on every actor. It is not part of the updateAll chain.
	 */
	public final void tickSprites()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			s.startActions();
		}
	}

	public final void updateAll()
	{
		// Each pass finishes for all actors before the next one starts. Collision checks therefore
		// see every actor's move for this frame, and linking and scrolling use the resolved
		// positions.
		prepareSprites();
		updateSprites();
		updateStates();
		resolveCollisions();
		applyTerrain();
		snapToTiles();
		linkSprites();
		scrollToCursor();
	}

	private void prepareSprites()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			s.init();
		}
	}

	private void updateSprites()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			s.spawn();
		}
	}

	public final void stopSprites()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			s.setAnimation(0);
		}
	}

	private void updateStates()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			s.update();
		}
	}

	private void drawSprites(Graphics g)
	{
		// Actors are culled to those whose sprite bounds, after the map offset, overlap 0 to 240
		// in x and 0 to 320 in y. Only the culled list is sorted.
		int[] visIdx = new int[sprites.size()];
		int numVisible = 0;
		// A level without a tile map draws at offset 0.
		int offsetX = tileMap == null ? 0 : tileMap.offsetX;
		int offsetY = tileMap == null ? 0 : tileMap.offsetY;

		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.hasSprite() && s.sprite.getRight()+offsetX >= 0 && s.sprite.getLeft()+offsetX <= 240 && s.sprite.getBottom()+offsetY >= 0 && s.sprite.getTop()+offsetY <= 320)
			{
				visIdx[numVisible] = i;
				numVisible++;
			}
		}

		// An exchange sort puts actors in ascending value 14, with ties broken by ascending value
		// 3. Actors later in the order are drawn over earlier ones.
		for (int i1 = 0; i1 < numVisible; i1++)
		{
			for (int i2 = i1+1; i2 < numVisible; i2++)
			{
				Actor s1 = (Actor)sprites.elementAt(visIdx[i1]);
				Actor s2 = (Actor)sprites.elementAt(visIdx[i2]);
				if (!s1.hasSprite() || s2.hasSprite() && (s2.getValue(14) < s1.getValue(14) || s2.getValue(14) == s1.getValue(14) && s2.getValue(3) < s1.getValue(3)))
				{
					int tmp = visIdx[i1];
					visIdx[i1] = visIdx[i2];
					visIdx[i2] = tmp;
				}
			}

		}

		for (int i = 0; i < numVisible; i++)
		{
			Actor s = (Actor)sprites.elementAt(visIdx[i]);
			s.draw(g);
			if (tileMap != null)
			{
				// After each actor, the map may draw tile content over it via drawVisible.
				tileMap.drawVisible(g, s);
			}
		}
	}

	public final byte[] getBlob(int blobIdx)
	{
		// Throws if the index is out of range. It also fails when the level had no blobs, because
		// blobs is then null.
		return blobs[blobIdx];
	}

	public final void moveSprite(int type, int pos)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type)
			{
				// The packed position holds x in the low 16 bits and y in the high bits, so
				// 0x00500020 moves the actor to x 32, y 80. Only the first actor of the type is
				// moved.
				s.setPosition(pos&0xFFFF,pos>>16);
				return;
			}
		}
	}

	public final void setSpriteState(int type, int state)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type)
			{
				// The animation is reset to 0 before the frame is set, so the chosen frame is not
				// overwritten by a running animation.
				s.setAnimation(0);
				s.setFrame(state);
				return;
			}
		}
	}

	public final void setSpriteFrame(int type, int frame, int anim)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type)
			{
				s.setAnimation(0);
				s.setFrameAndSolid(frame, anim);
				return;
			}
		}

	}

	/**
	 * curPos is {actor type or -1, cursorX, cursorY}, the same layout getCursor returns.
	 * selectSprite resets the cursor to -1, so the two assignments below must come after it. An
	 * unknown type leaves the previous selection in place.
	 */
	public final void setCursor(int[] curPos)
	{
		if (curPos[0] == -1) {
			selectedSprite = null;
		} else {
			selectSprite(curPos[0]);
		}
		cursorX = curPos[1];
		cursorY = curPos[2];
	}

	public final int[] getCursor()
	{
		int[] curPos = new int[3];
		if (selectedSprite == null) {
			curPos[0] = -1;
		} else {
			curPos[0] = selectedSprite.type;
		}
		curPos[1] = cursorX;
		curPos[2] = cursorY;
		return curPos;
	}

	/**
	 * Selecting an actor clears the fixed cursor, so scrollToCursor follows the actor. If no actor
	 * has the type, nothing changes.
	 */
	public final void selectSprite(int type)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type)
			{
				selectedSprite = s;
				cursorX = -1;
				cursorY = -1;
				return;
			}
		}
	}

	public final void setCursorPacked(int pos)
	{
		// Uses the same packing as moveSprite: y in the high bits, x in the low 16 bits. Setting a
		// fixed point drops the followed actor.
		cursorY = pos>>16;
		cursorX = pos&0xFFFF;
		selectedSprite = null;
	}

	public final void triggerSprite(int type, int scriptType, ScriptRunner currentScript)
	{
		// scriptType is a property index on the actor, and that property holds a script id, with
		// -1 meaning none. The first actor of the type that has a script starts it. The new script
		// inherits the current script's handler and fallback.
		if (scriptType == -1) {
			return;
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type && s.getProperty(scriptType) != -1)
			{
				GameCanvas.startScript(s.getProperty(scriptType), currentScript.handler, currentScript.fallback, false, currentScript);
				return;
			}
		}
	}

	private void snapToTiles()
	{
		// Both tile passes are skipped without a map or when collisionLayer is negative. A lookup
		// result of -1 leaves the actor's value unchanged.
		if (tileMap == null || tileMap.collisionLayer < 0) {
			return;
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.hasSprite())
			{
				int index = tileMap.getCollisionIndex(s.getValue(2), s.getValue(3));
				if (index != -1) {
					s.setHeightOffset(index);
				}
			}
		}
	}

	private void applyTerrain()
	{
		if (tileMap == null || tileMap.collisionLayer < 0) {
			return;
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			// Only actors with collision boxes take their value 14 from the tile under their value
			// 2 and value 3 position. resolveCollisions and drawSprites use value 14 to separate
			// and order actors.
			if (s.hasSprite() && s.sprite.getCollisionCount() != 0)
			{
				int terrain = tileMap.getCollisionTile(s.getValue(2), s.getValue(3));
				if (terrain != -1) {
					s.setValue(14, terrain);
				}
			}
		}
	}

	public final Actor findPlayer()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			// The player is the actor whose type equals GameCanvas.playerType; null is returned
			// when there is none.
			if (s.type == GameCanvas.playerType) {
				return s;
			}
		}
		return null;
	}

	public final Actor findSpriteById(int type)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type) {
				return s;
			}
		}
		return null;
	}

	private void linkSprites()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			// An actor with no queued actions and a mode other than -1 is pinned to the first
			// other actor whose type equals that mode. It copies that actor's position and value
			// 13 as its direction. This runs after collisions, so the linked actor is not reverted
			// this frame.
			if (s.actionsDone() && s.mode != -1)
			{
				for (int j = 0; j < sprites.size(); j++)
				{
					if (i != j)
					{
						Actor s2 = (Actor)sprites.elementAt(j);
						if (s.mode == s2.type)
						{
							s.setPosition(s2.getValue(2),s2.getValue(3));
							s.setDirection(s2.getValue(13));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike the other setters, this loop does not return, so every actor of the type gets the
	 * path. Each path step is action 0 with {direction, count, step, step length}, using the
	 * direction codes of checkKeyTrigger.
	 */
	public final void moveSpriteTowards(int type, int x, int y, int mode, int step, int stepSize)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);
			if (s.type == type)
			{
				int oldX = s.getValue(2);
				int oldY = s.getValue(3);
				s.clearActions();
				if (oldX == x && oldY == y) {
					s.restoreSpeed();
				}
				// With mode -1, a wider x distance picks mode 1, which moves along y first and
				// then x. Otherwise mode 2 is picked, which moves along x first and then y.
				if (mode == -1)
				{
					if (Math.abs(x-oldX) > Math.abs(y-oldY)) {
						mode = 1;
					} else {
						mode = 2;
					}
				}
				switch (mode)
				{
					case 0:
					case 1:
						if (y > oldY) {
							// The distance is split into whole steps plus one shorter step for the
							// remainder. From x 10 to 47 with stepSize 8, that is four steps of 8
							// and then one step of 5.
							s.addAction(0, new int[] { 1, Math.abs(y-oldY)/stepSize, step, stepSize});
						} else if (y < oldY) {
							s.addAction(0, new int[] { 0, Math.abs(y-oldY)/stepSize, step, stepSize});
						}
						if (Math.abs((y-oldY)%stepSize) > 0)
						{
							if (y > oldY) {
								s.addAction(0, new int[] { 1, 1, step, Math.abs((y-oldY)%stepSize)});
							} else if (y < oldY) {
								s.addAction(0, new int[] { 0, 1, step, Math.abs((y-oldY)%stepSize)});
							}
						}
						if (x > oldX) {
							s.addAction(0, new int[] { 3, Math.abs(x-oldX)/stepSize, step, stepSize});
						} else if (x < oldX) {
							s.addAction(0, new int[] { 2, Math.abs(x-oldX)/stepSize, step, stepSize});
						}
						if (Math.abs((x-oldX)%stepSize) > 0) {
							if (x > oldX) {
								s.addAction(0, new int[] { 3, 1, step, Math.abs((x-oldX)%stepSize)});
							} else if (x < oldX) {
								s.addAction(0, new int[] { 2, 1, step, Math.abs((x-oldX)%stepSize)});
							}
						}
						break;
					case 2:
					case 3:
						if (x > oldX) {
							s.addAction(0, new int[] { 3, Math.abs(x-oldX)/stepSize, step, stepSize});
						} else if (x < oldX) {
							s.addAction(0, new int[] { 2, Math.abs(x-oldX)/stepSize, step, stepSize});
						}
						if (Math.abs((x-oldX)%stepSize) > 0) {
							if (x > oldX) {
								s.addAction(0, new int[] { 3, 1, step, Math.abs((x-oldX)%stepSize)});
							} else if (x < oldX) {
								s.addAction(0, new int[] { 2, 1, step, Math.abs((x-oldX)%stepSize)});
							}
						}
						if (y > oldY) {
							s.addAction(0, new int[] { 1, Math.abs(y-oldY)/stepSize, step, stepSize});
						} else if (y < oldY) {
							s.addAction(0, new int[] { 0, Math.abs(y-oldY)/stepSize, step, stepSize});
						}
						if (Math.abs((y-oldY)%stepSize) > 0) {
							if (y > oldY) {
								s.addAction(0, new int[] { 1, 1, step, Math.abs((y-oldY)%stepSize)});
							} else if (y < oldY) {
								s.addAction(0, new int[] { 0, 1, step, Math.abs((y-oldY)%stepSize)});
							}
						}
				}
			}
		}
	}

	private void resolveCollisions()
	{
		int chaserCollision = 0;
		Vector obstacles = null;
		boolean hitRigid = false;

		for (int i = 0; i < sprites.size(); i++)
		{
			Actor s = (Actor)sprites.elementAt(i);

			// Only actors that moved since savePosition, are ready, and have collision boxes are
			// tested. Two actors interact only on the same value 14 layer, or when either has -1
			// there.
			if ((s.prevX != s.getValue(2) || s.prevY!= s.getValue(3)) && s.isReady() && s.hasSprite() && s.sprite.getCollisionCount() > 0)
			{
				boolean doStop = false;
				boolean useChaser = false;

				if (s.type == GameCanvas.playerType) {
					obstacles = new Vector();
				}
				for (int j = 0; j < sprites.size(); j++)
				{
					if (j != i)
					{
						Actor s2 = (Actor)sprites.elementAt(j);
						if (s2.isReady())
						{
							int tgt_x = s.getValue(2);
							int tgt_y = s.getValue(3);
							if (s2.getValue(14) == s.getValue(14) || s2.getValue(14) == -1 || s.getValue(14) == -1)
							{
								// For the player, every blocking actor on a shared layer is
								// collected, touching or not. processRevert then needs the slide
								// target to be free of all of them.
								if (dataFile.isBlocking(s2.typeIndex) && s.type == GameCanvas.playerType) {
									obstacles.addElement(s2);
								}
								if (s.checkCollision(tgt_x, tgt_y, false, s2))
								{

									if (dataFile.isBlocking(s2.typeIndex))
									{
										if (dataFile.isRigid(s2.typeIndex)) {
											// hitRigid is not reset per actor, so once a rigid
											// blocker is hit, later blocked movers in this pass
											// revert instead of sliding.
											hitRigid = true;
										}
										if (s.chasing && s2.type == GameCanvas.playerType)
										{
											// Only the first chaser touching the player in a pass
											// is handled. Later ones, and the first when
											// GameCanvas.ready is set, skip the contact action
											// below.
											if (chaserCollision != 0) {
												continue;
											}
											useChaser = true;
											chaserCollision = 1;
											if (GameCanvas.ready) {
												continue;
											}
										}
										else
										{
											doStop = true;
										}
									}
									boolean handled = false;
									// The contact action 3 fires when the mover has no queued
									// actions and either is chasing or did not already overlap s2
									// at its previous position. If the mover does not handle it, a
									// spriteless s2 gets the action in reverse, except when
									// GameCanvas.mode is 1.
									if (s.actionsDone() && ((!s.chasing) && s.checkCollision(s.prevX, s.prevY, false, s2))==false)
									{
										handled = s.tryAction(3, null, s2);
										if (!handled && !s2.hasSprite() && GameCanvas.mode != 1) {
											s2.tryAction(3, null, s);
										}
									}

								}
							}
						}
					}
				}
				if (doStop)
				{
					if (s.actionsDone()) {
						// Only the player builds obstacles, so other blocked movers always revert.
						// The player slides only when there is a map and no rigid blocker was hit.
						if (hitRigid || obstacles == null || obstacles.size() <= 0 || tileMap == null)
						{
							s.revertMove();
						}
						else
						{
							processRevert(obstacles, s, s.getValue(2), s.getValue(3), s.getValue(12), false);
						}
					}
				}
				else
				{
					// An actor that is not blocked is still reverted if it leaves 0 to
					// mapCols*cellWidth in x or 0 to mapRows*cellHeight in y. Negative coordinates
					// are reverted even without a map.
					if (s.getValue(2) < 0 || s.getValue(3) < 0 || tileMap != null && (s.getValue(2) > tileMap.mapCols*tileMap.cellWidth || s.getValue(3) > tileMap.mapRows*tileMap.cellHeight)) {
						s.revertMove();
					}
					if (useChaser) {
						findPlayer().setAnimation(0);
					}
				}
				// The position is saved after resolving, so next frame compares against where the
				// actor ended up. obstacles is cleared so the next mover starts without a list.
				s.savePosition();
				obstacles = null;
			}
		}
	}

	// Tries to slide a blocked sprite sideways to a spot free of all obstacles, else reverts the move.
	private void processRevert(Vector obstacles, Actor s, int s_x, int s_y, int move_amount, boolean freeSpotFound) {
		boolean backwards = false;
		// Directions 0 and 1 move along y, so the slide is tried along x. Other directions slide
		// along y.
		if (s.direction != 0 && s.direction != 1)
		{
			// Attempts 0 to 2 test offsets of move_amount times the attempt, first forward then
			// backward. Attempt 0 tests the current position itself. With move_amount 4, attempt 1
			// tests +4 and then -4.
			for (int attempt = 0; attempt < 3; attempt++)
			{
				int free = 0;
				for (int k = 0; k < obstacles.size(); k++)
				{
					if (!s.checkCollision(s_x, s_y+move_amount*attempt, false, (Actor)obstacles.elementAt(k))) {
						free++;
					}
					if (free >= obstacles.size())
					{
						backwards = false;
						freeSpotFound = true;
						break;
					}
				}
				if (freeSpotFound) {
					break;
				}
				free = 0;
				for (int k = 0; k < obstacles.size(); k++)
				{
					if (!s.checkCollision(s_x, s_y-move_amount*attempt, false, (Actor)obstacles.elementAt(k))) {
						free++;
					}
					if (free >= obstacles.size())
					{
						backwards = true;
						freeSpotFound = true;
						break;
					}
				}
				if (freeSpotFound) {
					break;
				}
			}
			// On success the shift applied is always one move_amount, whichever attempt found the
			// free spot. The move along the other axis is undone by subtracting value 9, or value
			// 10 in the other branch. Each change is applied only if it stays inside the map.
			if (freeSpotFound)
			{
				if (backwards)
				{
					if (s_y-move_amount >= 0 && s_y-move_amount <= tileMap.mapRows*tileMap.cellHeight) {
						s.setValue(3, s_y-move_amount);
					}
				} else if (s_y+move_amount >= 0 && s_y+move_amount <= tileMap.mapRows*tileMap.cellHeight) {
					s.setValue(3, s_y+move_amount);
				}
				if (s_x-s.getValue(9) >= 0 && s_x-s.getValue(9) <= tileMap.mapCols*tileMap.cellWidth) {
					s.setValue(2, s_x-s.getValue(9));
				}
			}
			else
			{
				s.revertMove();
			}
		}
		else
		{
			for (int attempt = 0; attempt < 3; attempt++)
			{
				int free = 0;
				for (int k = 0; k < obstacles.size(); k++)
				{
					if (!s.checkCollision(s_x+move_amount*attempt, s_y, false, (Actor)obstacles.elementAt(k))) {
						free++;
					}
					if (free >= obstacles.size())
					{
						backwards = false;
						freeSpotFound = true;
						break;
					}
				}
				if (freeSpotFound) {
					break;
				}
				free = 0;
				for (int k = 0; k < obstacles.size(); k++)
				{
					if (!s.checkCollision(s_x-move_amount*attempt, s_y, false, (Actor)obstacles.elementAt(k))) {
						free++;
					}
					if (free >= obstacles.size())
					{
						backwards = true;
						freeSpotFound = true;
						break;
					}
				}
				if (freeSpotFound) {
					break;
				}
			}
			if (freeSpotFound)
			{
				if (backwards)
				{
					if (s_x-move_amount >= 0 && s_x-move_amount <= tileMap.mapCols*tileMap.cellWidth) {
						s.setValue(2, s_x-move_amount);
					}
				} else if (s_x+move_amount >= 0 && s_x+move_amount <= tileMap.mapCols*tileMap.cellWidth) {
					s.setValue(2, s_x+move_amount);
				}
				if (s_y-s.getValue(10) >= 0 && s_y-s.getValue(10) <= tileMap.mapRows*tileMap.cellHeight) {
					s.setValue(3, s_y-s.getValue(10));
				}
			}
			else
			{
				s.revertMove();
			}
		}
	}

	private void scrollToCursor()
	{
		if (tileMap == null) {
			return;
		}
		// A fixed cursor point takes priority. Only when both coordinates are -1 does the camera
		// follow selectedSprite, and with no selection it does not scroll.
		if (cursorX == -1 && cursorY == -1)
		{
			if (selectedSprite != null) {
				tileMap.scrollTo(selectedSprite.getValue(2), selectedSprite.getValue(3));
			}
		}
		else {
			tileMap.scrollTo(cursorX, cursorY);
		}
	}

	public final void clearLevel(boolean clearAll)
	{
		title = null;
		texts = null;
		blobs = null;
		entries = null;

		if (tileMap != null)
		{
			// The map is released here, so a level without a map id ends up with a null tileMap
			// after load.
			tileMap.release();
			tileMap = null;
		}

		int removed = 0;

		if (sprites != null)
		{
			// removed shifts the index back after each removal. With three actors where only the
			// first is removed, slots 0, 0 and 1 are read.
			int num = sprites.size();
			for (int i = 0; i < num; i++)
			{
				Actor s = (Actor)sprites.elementAt(i-removed);
				if (clearAll)
				{
					s.unloadSprite();
					sprites.removeElementAt(i-removed);
					removed++;
				}
				else if (!dataFile.isPersistent(s.typeIndex))
				{
					s.unloadSprite();
					sprites.removeElementAt(i-removed);
					removed++;
				}
				else
				{
					s.resetState();
				}
			}
		}

		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				GameCanvas.releaseSprite(effects[i], true);
				effects[i] = null;
			}
		}

		// load sets dataFile again right after this call.
		dataFile = null;
		System.gc();
	}
}
