import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 Tile-based map made of tile layers and sprite entity layers.
 Entities are indexed per map cell, and the visible tiles are kept in a wrap-around buffer image.
 */
public final class TileMap {

	public int scrollFrames = 1; // number of frames to scroll the map to the target position
	public int scrollStepX, scrollStepY;
	public int scrollSteps = 1;
	public int offsetX = 0, offsetY = 0;
	
	public int visibleCols;
	public int visibleRows;
	/**
	 * Buffer slot holding the first visible cell, kept in 0..visibleCols and 0..visibleRows by the
	 * add methods.
	 */
	public int retainedColumn, retainedRow;
	/**
	 * First visible column and row the buffer was last updated for.
	 */
	public int lastCol, lastRow;
	/**
	 * When set, the next redrawBuffer repaints the whole buffer.
	 */
	public boolean retainedBufferInvalid;	
	public Sprite tileSprites[];
	public Sprite entitySprites[];
	public byte tileLayers[];
	public int tileSpriteIds[];
	public int entitySpriteIds[];
	
	public int mapCols; // number of columns of the map
	public int mapRows; // number of rows of the map
	public int cellWidth; // width of a map cell in pixels
	public int cellHeight; // height of a map cell in pixels
	public int layerCount;
	public int playerLayerIndex;

	public byte[][] layers;

	public boolean wrapAround = false;

	/**
	 * Per layer, one int per cell for data modes 0 and 1, five ints per entity for mode 2.
	 */
	public int[][] mapEntities;
	public int [][][] mapEntityIndexes;	
	public byte[] entityLayers;
		
	public Image renderedMap;
	public Graphics renderedMapGraphics;
	
	public int collisionLayer;	
	/**
	 * Static, so the shift is shared by every TileMap; it is added to the scroll offset when
	 * drawing.
	 */
	public static int cameraShiftX = 0;
	public static int cameraShiftY = 0;
	public Image backgroundImage;
	public int bgImagePosX, bgImagePosX2;
	public int bgImageSpeed;

	/**
	 * Builds the map from raw level data.
	 *
	 * @param levelData   raw binary level data source
	 * @param backgroundId background image id, or -1 for no background
	 * @param bgScrollSpeed background scroll speed in pixels per frame
	 */

	public TileMap( byte levelData[], int backgroundId, int bgScrollSpeed) {
		byte[] headerBuffer, tempBuffer;
		int[][] metaLayerProps;
		
		// Any exception while parsing ends the read, and construction then continues with the
		// fields filled so far.
		try {
			// read the map name length (2 bytes at offset 4) and the map name
			headerBuffer = new byte[ 2];
			// The name length sits at byte offset 4 and the name starts at offset 6. readPos
			// follows the sequential header from there, while layer data is fetched later from
			// absolute offsets.
			System.arraycopy(levelData, 4, headerBuffer, 0, headerBuffer.length);
			int nameLength;
			headerBuffer = new byte[ nameLength = GameCanvas.readInt16(headerBuffer)];
			System.arraycopy(levelData, 6, headerBuffer, 0, headerBuffer.length);
			int readPos = 6 + nameLength;
			GameCanvas.decodeUtf16(headerBuffer);
			
			// read mapwidth, mapheight,		
			headerBuffer = new byte[ 20];		
			// Bytes of this 20-byte block used below are as follows. Bytes 0-1 hold columns and
			// 2-3 rows, as little-endian unsigned 16-bit values (0x10, 0x01 gives 272). Bytes 8-9
			// hold the layer count, and bytes 10 and 11 the cell width and height as single signed
			// bytes. The other bytes are not read.
			System.arraycopy(levelData, readPos, headerBuffer, 0, headerBuffer.length);
			readPos += 20;
			 
			//read mapwidth (first 2 bytes)
			mapCols = headerBuffer[0] & 0xFF | headerBuffer[1] << 8 & 0xFFFF;
			
			//read mapheight (next 2 bytes)
			mapRows = headerBuffer[2] & 0xFF | headerBuffer[3] << 8 & 0xFFFF;
			
			//read layerCount (2 bytes)
			layerCount = headerBuffer[8] & 0xFF | headerBuffer[9] << 8 & 0xFFFF;
					
			//read cellWidth (1 byte)
			cellWidth = headerBuffer[10];
			
			//read cellHeight (1 byte)
			cellHeight = headerBuffer[11];
	
			// read tileSpriteIds length and Indexes-------------------------------------------------------------
			headerBuffer = new byte[ 1];
			// The entry count is one signed byte, so there are at most 127 sprite indexes of 4
			// bytes each.
			System.arraycopy(levelData, readPos, headerBuffer, 0, headerBuffer.length);
			readPos++;

			// read Primary IndexArray
			tileSpriteIds = new int[headerBuffer[0]];
			
			int count = 0;
			
			while(count < tileSpriteIds.length) {				
				headerBuffer = new byte[4];
				System.arraycopy(levelData, readPos, headerBuffer, 0, headerBuffer.length);
				readPos += 4;
				tileSpriteIds[count] = GameCanvas.readInt32(headerBuffer);
				count++;
			}			

			// read secondaryArrayLength and Indexes-------------------------------------------------------------	
			headerBuffer = new byte[1];
			// Same layout for the secondary sprites. Entity records refer to these by position in
			// this list.
			System.arraycopy(levelData, readPos, headerBuffer, 0, headerBuffer.length);
			readPos++;

			// read secondary IndexArray
			entitySpriteIds = new int[headerBuffer[0]];
			
			count = 0;
			
			while(count < entitySpriteIds.length) {				
				headerBuffer = new byte[4];
				System.arraycopy(levelData, readPos, headerBuffer, 0, headerBuffer.length);
				readPos += 4;
				entitySpriteIds[count] = GameCanvas.readInt32(headerBuffer);
				count++;
			}			
		 
			// read layers---------------------------------------------------------------------------------------------------------------------------------------------	

			layers = new byte[layerCount][4];
			// Each layer record is 8 bytes: type, data mode, data size and coordinate size of one
			// byte each, then a 2-byte absolute offset into levelData and a 2-byte data length.
			// layers keeps only the first four. The type decides the use: 't' tiles, 'c' and 's'
			// entities, 'a' collision.
			metaLayerProps = new int[layerCount][6];
			
			// loop for layers meta data
			for (int i = 0; i < layerCount; i++) {
			
				tempBuffer = new byte[1]; //type
				System.arraycopy(levelData, readPos, tempBuffer, 0, tempBuffer.length);
				readPos += tempBuffer.length;
				metaLayerProps[i][0] = layers[i][0] = tempBuffer[0];
					
				//typemode
				tempBuffer = new byte[1];
				System.arraycopy(levelData, readPos, tempBuffer, 0, tempBuffer.length);
				readPos += tempBuffer.length;
				metaLayerProps[i][1] = layers[i][1] = tempBuffer[0];
				
				//datasize
				tempBuffer = new byte[1];
				System.arraycopy(levelData, readPos, tempBuffer, 0, tempBuffer.length);
				readPos += tempBuffer.length;
				metaLayerProps[i][2] = layers[i][2] = tempBuffer[0];
					
				//coordsize
				tempBuffer = new byte[1];
				System.arraycopy(levelData, readPos, tempBuffer, 0, tempBuffer.length);
				readPos += tempBuffer.length;
				metaLayerProps[i][3] = layers[i][3] = tempBuffer[0];	
	
				//datapos
				tempBuffer = new byte[2];
				System.arraycopy(levelData, readPos, tempBuffer, 0, tempBuffer.length);
				readPos += tempBuffer.length;
				metaLayerProps[i][4] = GameCanvas.readInt16(tempBuffer);
	
				//datalength
				tempBuffer = new byte[2];
				System.arraycopy(levelData, readPos, tempBuffer, 0, tempBuffer.length);
				readPos += tempBuffer.length;
				metaLayerProps[i][5] = GameCanvas.readInt16(tempBuffer);	
			}
	
			//allocate data for grid BEFORE loop	
			mapEntities = new int[layerCount][];
			
			for (int i = 0; i < layerCount; i++) {
				
				//if data mode 0  (tile data)	
				if (metaLayerProps[i][1] == 0) {
					// Mode 0 stores one value per cell in row-major order. A data size other than
					// 1, 2 or 4 leaves the cell at 0.
					mapEntities[i] = new int[mapRows * mapCols];
					
					// seek to data start
					int workBufferPos = metaLayerProps[i][4];
			
					for (int b = 0; b < (mapRows * mapCols); b++) {
						
						tempBuffer = new byte[metaLayerProps[i][2]];
						System.arraycopy(levelData, workBufferPos, tempBuffer, 0, tempBuffer.length);
						workBufferPos += tempBuffer.length;
					
						switch (metaLayerProps[i][2]) {						
							case 1: mapEntities[i][b] = tempBuffer[0]; break;			
							case 2: mapEntities[i][b] = tempBuffer[0] + (tempBuffer[1] << 8); break;
							case 4: mapEntities[i][b] = tempBuffer[0] + (tempBuffer[1] << 8) + (tempBuffer[2] << 16) + (tempBuffer[3] << 24); break;
						}
					
						//if a value is negative add 256 to it since Java has signed bytes 
						if (mapEntities[i][b]  < -1) {
							// Only values below -1 are shifted. A one-byte 0xFF therefore stays
							// -1, the empty-cell value used by mode 1, while 0x80 to 0xFE become
							// 128 to 254.
							mapEntities[i][b]  += 256;
						}
					}
							
				//if data mode 1  (coordinates data)	
				} else if (metaLayerProps[i][1] == 1) {		
					// Mode 1 is a sparse list of (value, x, y) entries, and cells not listed stay
					// -1.
					mapEntities[i] = new int[mapRows * mapCols];
					
					byte[] rawData = new byte[metaLayerProps[i][5]];
					
					System.arraycopy(levelData, metaLayerProps[i][4], rawData, 0, rawData.length);
					short[] data = new short[rawData.length];
					
					//since java has signed bytes, change negative values by adding 256 to it
					for (int l = 0 ; l< rawData.length ; l++) {
						data[l] = rawData[l];
						if ( data[l] < 0) {
							data[l] += 256;
						}
					}
					
					//prepare all tiles as blank tiles initially
					for (int m = 0 ; m < (mapEntities[i].length) ; m++) {	
						mapEntities[i][m] = -1;				
					}
								
					// pos is the read position in the decoded bytes. entry only counts the loop,
					// stepping by datasize + 2 * coordsize, e.g. 1 + 2 * 1 = 3 bytes per entry.
					int pos = 0 ;
					
					// the loop steps by the data size plus two coordinates of the coord size
					for (int entry = 0; entry < data.length; entry += metaLayerProps[i][2] + (metaLayerProps[i][3] << 1)) {
						// Each entry lands in cell y * mapCols + x, with coordinates in cells. x
						// 3, y 2 on a 20-column map gives 43, and a later entry for the same cell
						// replaces an earlier one.
						int ID = 0 ;				
						int spriteX = 0 ;
						int spriteY = 0 ;				
						int globalcoord = 0;
													
						//read the tile value
						switch(metaLayerProps[i][2]) {
							case 1: ID = data[pos]; pos++; break;				
							case 2: ID = data[pos] + (data[pos + 1] << 8); pos += 2; break;
							case 4: ID = data[pos] + (data[pos + 1] << 8) + (data[pos + 2] << 16) + (data[pos + 3] << 24); pos += 4; break;
						}
		
						//read the coords
						switch(metaLayerProps[i][3]) {
							// Coordinate sizes 1 and 2 read that many little-endian bytes per
							// coordinate, and size 3 reads four.
							case 1: spriteX = data[pos] ; spriteY = data[pos + 1] ; pos += 2 ; break;						
							case 2: spriteX = data[pos] + (data[pos + 1] << 8); pos += 2;	spriteY = data[pos] + (data[pos + 1] << 8); pos += 2; break;
							case 3: spriteX = data[pos] + (data[pos + 1] << 8) + (data[pos + 2] << 16) + (data[pos + 3] << 24); pos += 4;	spriteY = data[pos] + (data[pos + 1] << 8) + (data[pos + 2] << 16) + (data[pos + 3] << 24); pos += 4; break;
						}
					
						//calculate the grid coordinate from the coordinate				
						globalcoord = spriteY * mapCols + spriteX;
					
						//set a tile at the location in the array
						mapEntities[i][globalcoord] = ID ;										
					}			
											
				//Data mode 2 (entity data)
				} else if (metaLayerProps[i][1] == 2) {

					// Mode 2 holds entity records of 9 little-endian bytes: sprite index (2),
					// frame (1), depth (2), x (2), y (2). They are stored as 5 ints per entity in
					// that order. The loop steps by datasize + 2 * coordsize but consumes 9 bytes
					// per pass, so that sum is expected to be 9, e.g. data size 5 with coordinate
					// size 2.
					byte[] rawData = new byte[metaLayerProps[i][5]];
					System.arraycopy(levelData, metaLayerProps[i][4], rawData, 0, rawData.length);
					short[] data = new short[rawData.length];
					
					//since java has signed bytes, change -ve by adding 256
					for (int l = 0; l< rawData.length; l++) {
						data[l] = rawData[l];
						if ( data[l] < 0) {
							data[l] += 256;
						}				
					}
								
					// 45 bytes give 5 entities and 25 ints, and bytes short of a whole record are
					// not counted.
					mapEntities[i] = new int[((data.length / 9)*5)]; //9 is totalbytesPerRead, 5 is there are 5 stored elements per read 
											
					int pos = 0;
					int valuePos = 0;

					// the loop steps by the data size plus two coordinates of the coord size
					for (int entry = 0; entry < data.length; entry += metaLayerProps[i][2] + (metaLayerProps[i][3] << 1)) {
						
						mapEntities[i][valuePos] =  data[pos] + (data[pos + 1] << 8); //sprite index
						mapEntities[i][valuePos + 1] = data[pos + 2] ; //animframe
						// The short cast makes depth signed, so bytes 0xFF, 0xFF give -1.
						mapEntities[i][valuePos + 2] = (short)(data[pos + 3] + (data[pos + 4] << 8)); //depth
						valuePos += 3; pos += 5;	
						mapEntities[i][valuePos] = data[pos] + (data[pos + 1] << 8); //x pos
						valuePos++; pos += 2;
						mapEntities[i][valuePos] = data[pos] + (data[pos + 1] << 8); //ypos		
						valuePos++; pos += 2;						
					}									
				}						
			}						
		} catch(Exception ex) {
		}

		//prep the calculations		
		visibleCols = (240 % cellWidth) == 0 ? 240/cellWidth : (240/cellWidth) + 1;
		// These count the cells needed to cover the 240x320 screen, rounded up: cellWidth 16 gives
		// 15 columns, and cellWidth 25 gives 10 (240/25 = 9.6). Cell width and height must be 1 to
		// 127, being signed header bytes used as divisors throughout.
		visibleRows = (320 % cellHeight) == 0 ? 320/cellHeight : (320/cellHeight) + 1;
	
		tileLayers = getTileLayers();
		collisionLayer = findCollisionLayer();
		retainedBufferInvalid = true;		
		findPlayerLayer();
		// Order matters here. initRender creates entitySprites, which the indexing below
		// positions to read bounds, and entityLayers must exist before redrawBuffer reaches
		// drawCell.
		initRender();
		entityLayers = getDynamicLayers();	
		// mapEntityIndexes is indexed by position in entityLayers, not by layer index. Each cell
		// holds the numbers of the entities whose bounds cover it, and entity n starts at
		// mapEntities[layer][n * 5].
		mapEntityIndexes = new int[entityLayers.length][(mapRows * mapCols)][];
	
		int [] entityCount = new int [mapRows * mapCols];
		
		// index the entities of every dynamic layer by the map cells they cover ------------------------------------------------------------------------------------------------------------------------------------------------

		for (int b = 0; b < entityLayers.length; b++) {
		
			// Counts are per layer, so they are reset before each one.
			for (int count = 0; count < entityCount.length; count++) {
				entityCount[count] = 0;
			}
			
			// count the number of entities in each cell
			for (int c = 0; c < mapEntities[entityLayers[b]].length/5; c++) {
				
				entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].setAnimation(mapEntities[entityLayers[b]][c * 5 + 1], true);
				entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].setPosition(mapEntities[entityLayers[b]][c * 5 + 3], mapEntities[entityLayers[b]][c * 5 + 4]);
				
				// cell range covered by the sprite bounds
				int firstCol = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getLeft()/cellWidth;
				int firstRow = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getTop()/cellHeight;
				int endCol = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getRight()/cellWidth; 						
				int endRow = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getBottom()/cellHeight; 
				// Covered cells run from left / cellWidth up to the right edge rounded up, so left
				// 10 and right 40 with cellWidth 16 cover columns 0 to 2.
				if ((entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getRight() % cellWidth) != 0) {							
					endCol += 1;
				}
			
				if ((entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getBottom() % cellHeight) != 0) {
					endRow += 1;
				}
							
				for ( int row = firstRow; row < endRow; row++) {
					for (int col = firstCol; col < endCol; col++) {
						
						// Only cells whose flat index lies inside the map are counted. The fill
						// pass below must compute the same ranges with the same test, or a cell
						// gets more entries than it was sized for.
						if ((row * mapCols) + col >= 0 && (row * mapCols) + col < entityCount.length) // to ignore spritecells outsidemap
						entityCount[row * mapCols + col] += 1;
					}
				}				
			}	
			
			// allocate the entity array of every map cell with the counted size
			for (int x = 0; x < entityCount.length; x++) {
				// Arrays are sized exactly, so an empty cell gets a zero-length array.
				mapEntityIndexes[b][x] = new int[entityCount[x]];
			} 
			
			// This holds the next free slot of each cell for the current layer.
			int[] nextSlot = new int[(mapRows * mapCols)];
			
			for(int c = 0; c < mapEntities[entityLayers[b]].length/5; c++) {
			
				entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].setAnimation(mapEntities[entityLayers[b]][c * 5 + 1], true);
				entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].setPosition(mapEntities[entityLayers[b]][c * 5 + 3], mapEntities[entityLayers[b]][c * 5 + 4]);
				
				// cell range covered by the sprite bounds
				int firstCol = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getLeft()/cellWidth;
				int firstRow = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getTop()/cellHeight;
				int endCol = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getRight()/cellWidth; 						
				int endRow = entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getBottom()/cellHeight; 
				if ((entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getRight() % cellWidth) != 0) {							
					endCol += 1; // extend entity by 1 if it crosses a cell horizontally
				}
				
				if ((entitySprites[mapEntities[entityLayers[b]][c * 5 + 0]].getBottom() % cellHeight) != 0) {
					endRow += 1; // extend entity by 1 if it crosses a cell vertically
				}
				
				for (int row = firstRow; row < endRow; row++) {							
					for (int col = firstCol; col < endCol; col++) {

						//add edata to the grid
						if ((row * mapCols) + col >= 0 && (row * mapCols)+col < entityCount.length) { // check again to prevent arrayexception for entities hitting outside map									
							mapEntityIndexes[b][(row * mapCols) + col][nextSlot[(row * mapCols) + col]] = c;
							nextSlot[(row * mapCols) + col] += 1;
						}
					}
				}			
			}						
		}	
			
		// Without a background image the map goes through the ring buffer, which is filled once
		// here. With one, renderFrame draws the layers straight to the screen every frame.
		if(backgroundId == -1) {	
			retainedBufferInvalid = true;
			redrawBuffer();
			
			return;
		}
			
		backgroundImage = GameCanvas.loadImage("/png/" +GameCanvas.toHex(backgroundId) +".png");
		bgImageSpeed = bgScrollSpeed;			
		// The two background copies sit one image width apart, the second ahead in the scroll
		// direction, so each covers the gap the other leaves.
		if(bgScrollSpeed < 0) {
			bgImagePosX = 0;
			bgImagePosX2 = backgroundImage.getWidth();		 
		} else {
			bgImagePosX = 0;
			bgImagePosX2 = -backgroundImage.getWidth();
		}	
	}
	
	
	private void initRender() {
		
		// The buffer is (visibleCols + 1) by (visibleRows + 1) cells, one more than the screen
		// needs, leaving room for a partly visible cell at each edge. cellWidth 16 gives 256
		// pixels and cellWidth 25 gives 275.
		renderedMap = Image.createImage(((240) % cellWidth) > 0 ? (240/cellWidth + 2) * cellWidth : (240/cellWidth + 1) * cellWidth, ((320)%cellHeight > 0 ? (320/cellHeight + 2) * cellHeight  : (320/cellHeight + 1) * cellHeight));
		renderedMapGraphics = renderedMap.getGraphics();
		renderedMapGraphics.setColor(0x000000);
		renderedMapGraphics.fillRect(0, 0, renderedMap.getWidth(), renderedMap.getHeight());		
		
		
		tileSprites = new Sprite[tileSpriteIds.length];
		
		for (int i = 0; i < tileSprites.length; i++) {
			// The high byte of an index picks the script module, as a hex string with the low
			// bytes cleared, and the low 24 bits pick the entry. 0x03000012 gives module "3000000"
			// and entry 0x12. Entry value 1 names the sprite file and value 0 the image.
			int modulePos = GameCanvas.loadScriptIndex(Integer.toHexString((tileSpriteIds[i]>>24)<<24)); 
			int spriteId = GameCanvas.readScriptValue(modulePos, tileSpriteIds[i] & 0x00FFFFFF, 1);
			int imageId = GameCanvas.readScriptValue(modulePos, tileSpriteIds[i] & 0x00FFFFFF, 0);					
			tileSprites[i] = new Sprite(GameCanvas.loadSprite("/sprite/" + GameCanvas.toHex(spriteId) + ".sprite"), GameCanvas.loadImage("/png/" + GameCanvas.toHex(imageId) + ".png"));
		}
		
		entitySprites = new Sprite[entitySpriteIds.length];
		
		for (int i = 0; i < entitySprites.length; i++) {
			int modulePos = GameCanvas.loadScriptIndex(Integer.toHexString((entitySpriteIds[i]>>24)<<24));
			int spriteId = GameCanvas.readScriptValue(modulePos, entitySpriteIds[i] & 0x00FFFFFF, 1);
			int imageId = GameCanvas.readScriptValue(modulePos, entitySpriteIds[i] & 0x00FFFFFF, 0);					
			entitySprites[i] = new Sprite(GameCanvas.loadSprite("/sprite/" + GameCanvas.toHex(spriteId) + ".sprite"), GameCanvas.loadImage("/png/" + GameCanvas.toHex(imageId) + ".png"));
		}
	}
	
	private int getDynamicLayerIndex(int layer) {

		/* check if it is a dynamic layer and return the dynamic array index, which will be different from the layer index*/
		for(int b = 0; b < entityLayers.length; b++) {
			if(layer == entityLayers[b]) {
				return b;
			}					
		}

		return -1;
	}
	
	/**
	 * Advances one step of a scroll started by scrollTo; once scrollSteps reaches 0 the offset
	 * stays put.
	 */
	public final void stepScroll() {

		if(scrollSteps > 0) {
			scrollSteps--;		
			offsetX += scrollStepX;
			offsetY += scrollStepY;	
		}		
	}
		
	/**
	 * Draws the entities of a layer that cover one map cell, clipped to that cell.
	 *
	 * @param g graphics context
	 * @param layerM layer index
	 * @param mapX pixel x of the cell in the map
	 * @param mapY pixel y of the cell in the map
	 * @param destX pixel x to draw the cell at
	 * @param destY pixel y to draw the cell at
	 */
	private void drawCell(Graphics g, int layer, int mapX, int mapY, int destX, int destY) {
	
		// The caller's clip is saved and restored at the end, since each entity piece below
		// replaces it with the destination cell.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
 	
		// dynamicLayer is valid here because drawCell is only called for 'c' and 's' layers, which
		// are exactly the entries of entityLayers.
		int dynamicLayer = getDynamicLayerIndex(layer); // get the index of the dynamic layer which could be different from layer index
		int col = mapX/cellWidth;
		int row = mapY/cellHeight;
				
		if(mapEntityIndexes[dynamicLayer][(row * mapCols) + col].length <= 0) {		
		 	return;
		}
		
		for(int k = 0; k < mapEntityIndexes[dynamicLayer][(row * mapCols) + col].length; k++) {
			
			// get the required indexes from which to read data from the mapEntities array
			int valuePos = mapEntityIndexes[dynamicLayer][(row * mapCols) + col][k] * 5;
			int spriteValue = mapEntities[layer][valuePos];				
			int enFrame = mapEntities[layer][valuePos + 1];
			
			int xPosition = mapEntities[layer][valuePos + 3];
			int yPosition = mapEntities[layer][valuePos + 4];
			
			// set the frames and anchor paramaeters for the entity			
			entitySprites[spriteValue].setAnimation(enFrame, true);			
			
			// An entity covering several cells is drawn once per cell, each time clipped to that
			// cell, so any single cell of the ring buffer can be redrawn on its own.
			g.setClip(destX, destY, cellWidth, cellHeight);			 			
			// Places the cell's map origin (mapX, mapY) at (destX, destY). Example: an entity at x
			// 40, in a cell at mapX 32 with destX 16, is drawn at 24.
			entitySprites[spriteValue].setPosition(destX - (mapX - xPosition), destY - (mapY - yPosition));
			entitySprites[spriteValue].draw(g);
		}
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Redraws the entities that lie in front of the given actor over the cells the actor covers.
	 *
	 * @param g graphics context
	 * @param actor actor whose sprite bounds are used
	 */
	public final void drawVisible(Graphics g, Actor actor) {

		if(actor.sprite == null) { 			
			return;		 
		}			
		
		 int clipX = g.getClipX();
		 int clipY = g.getClipY();
		 int clipWidth = g.getClipWidth();
		 int clipHeight = g.getClipHeight();		
		 int actorLeft = actor.sprite.getLeft();
		 int actorTop = actor.sprite.getTop();
		 
		// These hold the scroll offset in whole cells, used to place each cell's clip on screen.
		int	scrollCols = (Math.abs(offsetX / cellWidth));
		int scrollRows = (Math.abs(offsetY / cellHeight));

		int xInPixel = offsetX % cellWidth;
		int yInPixel = offsetY % cellHeight;
		int playerDynamicLayer = getDynamicLayerIndex(playerLayerIndex); // get the index of the dynamic layer which could be different from layer index
		int firstCol = (actorLeft - offsetX)/cellWidth; // first cell column covered by the actor
		int firstRow = (actorTop - offsetY)/cellHeight; // first cell row covered by the actor
		int endCol = (actor.sprite.getRight()-offsetX)/cellWidth; // column after the actor's right edge
		int endRow = (actor.sprite.getBottom()-offsetY)/cellHeight; // row after the actor's bottom edge
		if((actor.sprite.getRight() - offsetX) % cellWidth !=0) {
			endCol += 1;
		} else {
			if(actor.sprite.getWidth() <= cellWidth) {
				endCol+=1;
			}
		}
		if((actor.sprite.getBottom() - offsetY) % cellHeight != 0) {
			endRow += 1;
		}

		for (int col = firstCol; col < endCol; col++) {
			
			for (int row = firstRow; row < endRow; row++) {
				
				if ((row * mapCols) + col>= 0 && (row * mapCols)+col < (mapCols*mapRows) ) { // to ignore spritecells outsidemap	

				for(int k = 0 ; k < mapEntityIndexes[playerDynamicLayer][(row * mapCols) + col].length; k++) {
					// get the required indexes from which to read data from the mapEntities array  
					int valuePos = mapEntityIndexes[playerDynamicLayer][(row * mapCols) +col][k] * 5;
					int spriteValue = mapEntities[playerLayerIndex][valuePos];
					int enFrame = mapEntities[playerLayerIndex][valuePos + 1];
					int enDepth = mapEntities[playerLayerIndex][valuePos + 2];
										
					int xPosition = mapEntities[playerLayerIndex][valuePos + 3];
					int yPosition = mapEntities[playerLayerIndex][valuePos + 4];
					
					// set the frames and anchor paramaeters for the entity			
					entitySprites[spriteValue].setAnimation(enFrame, true);			
					entitySprites[spriteValue].setPosition(xPosition + offsetX + cameraShiftX, yPosition + offsetY + cameraShiftY);
					// Depth moves the entity's sorting line. Bottom 100 with depth -10 counts as
					// 90, so the entity stays behind an actor whose bottom is 95.
					if((entitySprites[spriteValue].getBottom() + enDepth) > actor.sprite.getBottom()) {						
						g.setClip(xInPixel +(col - scrollCols) * cellWidth, yInPixel +(row - scrollRows) * cellHeight, cellWidth, cellHeight);
						entitySprites[spriteValue].draw(g);
					}
				}
				
				for (int u = 0 ; u < tileLayers.length; u++) {
					
					//skip the layers up to the player's, and tile layers
					if(tileLayers[u] <= playerLayerIndex || layers[tileLayers[u]][0] ==(byte)'t') {
						continue;
					}
					
					int dynamicLayer = getDynamicLayerIndex(tileLayers[u]);
									
					for (int k = 0; k < mapEntityIndexes[dynamicLayer][(row * mapCols) +col].length; k++) {
						// get the required indexes from which to read data from the mapEntities array  
						int valuePos = mapEntityIndexes[dynamicLayer][(row * mapCols) + col][k] * 5;
						int spriteValue = mapEntities[tileLayers[u]][valuePos];
						int enFrame = mapEntities[tileLayers[u]][valuePos + 1];
						int enDepth = mapEntities[tileLayers[u]][valuePos + 2];
						int xPosition = mapEntities[tileLayers[u]][valuePos + 3];
						int yPosition = mapEntities[tileLayers[u]][valuePos + 4];
						/* set the frames and anchor paramaeters for the entity */
						entitySprites[spriteValue].setAnimation(enFrame, true);			
						entitySprites[spriteValue].setPosition(xPosition + offsetX + cameraShiftX, yPosition + offsetY + cameraShiftY);
						if ((entitySprites[spriteValue].getBottom()+enDepth) > actor.sprite.getBottom()) {						
							g.setClip(xInPixel +(col - scrollCols) * cellWidth, yInPixel +(row - scrollRows) * cellHeight, cellWidth, cellHeight);
							entitySprites[spriteValue].draw(g);						
						}
					} // end of loop to read all actors in the the given cell					
				} // end of loop for dynamic layers
				
				}// end of sprite bound-grid-cell exit point - outside map bound
			}  // end of rows loop			
		}		// end of columns loop

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/*
	 * Finds the index of the first 'c' layer, the layer the player is drawn on.
	 */
	private void findPlayerLayer() {
		// Without a 'c' layer, playerLayerIndex keeps its value, 0 for a new map.
		for(int i = 0; i < layers.length ; i++) {
			if (layers[i][0] == 'c') { playerLayerIndex = i; return; }
		}
	}

	
	/**
	 * Starts a scroll over scrollFrames calls of stepScroll that centers the target on the 240x320
	 * screen. A call made while a scroll is running is ignored. scrollSteps starts at 1, so a call
	 * before the first stepScroll is ignored too.
	 */
	public final void scrollTo(int x, int y) {

		if(scrollSteps > 0) {
			return;
		}

		scrollSteps = scrollFrames;

		// center the target on the 240x320 screen
		int targetOffsetX = -(x - 120) ;
		int targetOffsetY = -(y - 160) ;
 	
		if(wrapAround == false) {
			
            //check right and bottom bounds
            if(targetOffsetX < -(cellWidth * mapCols - 240)) {
            	targetOffsetX = -( cellWidth * mapCols - 240);
            }
            
            if (targetOffsetY < -( cellHeight * mapRows - 320)) {
            	targetOffsetY = -( cellHeight * mapRows - 320);
            }
            
            //check top and left bounds
            if(targetOffsetX > 0) {
            	targetOffsetX = 0;
            }
            
            if(targetOffsetY > 0) {
            	targetOffsetY = 0;
            }
		}
		
		// Integer division drops the remainder. A distance of 100 over 3 frames steps 33 and stops
		// 1 pixel short, while with scrollFrames 1 the target is reached exactly.
		scrollStepX  =(targetOffsetX - offsetX) / scrollFrames;
		scrollStepY  =(targetOffsetY - offsetY) / scrollFrames;
	}
	
	// renders a frame: buffered map without a background image, or the scrolling background followed by the directly drawn layers
	public final void renderFrame(Graphics graph){

		// The step is applied before drawing so this frame already shows the new offset.
		stepScroll();
		
		if(backgroundImage == null){ 			
			drawBuffered(graph); 			
			return;
		}
		
		graph.drawImage(backgroundImage, bgImagePosX, 0, 0); 		
		bgImagePosX += bgImageSpeed;
		
		if(bgImageSpeed < 0) {
			
			// A copy fully off the left edge moves back to the right of the other. With width 240
			// and speed -2, at -242 it restarts at 238.
			if(bgImagePosX < -backgroundImage.getWidth()) {
			
				//start to draw the image from the left for an infinite scroll
				bgImagePosX = backgroundImage.getWidth()+bgImageSpeed;
			}
		
		} else {
		
			// 240 - 2 * width + speed puts this copy one width behind the other; width 240 and
			// speed 2 gives -238.
			if(bgImagePosX > 240) {
			
				//start to draw the image from the left for an infinite scroll
				bgImagePosX = 240 - backgroundImage.getWidth() - backgroundImage.getWidth()  + bgImageSpeed;	
			}	
		}
		
		/* the second background copy is only drawn when the background scrolls */
		
		if (bgImageSpeed != 0) {

			graph.drawImage(backgroundImage, bgImagePosX2, 0, 0);
			bgImagePosX2 += bgImageSpeed;
			
			if (bgImageSpeed < 0) {
				
				if (bgImagePosX2 < -backgroundImage.getWidth()) {
					
					//start to draw the image from the left for an infinite scroll
					bgImagePosX2 = backgroundImage.getWidth() + bgImageSpeed;
				}
			
			} else {
			
				if (bgImagePosX2 > 240) {
				
					//start to draw the image from the left for an infinite scroll
					bgImagePosX2 = 240 - backgroundImage.getWidth() - backgroundImage.getWidth() + bgImageSpeed;						
				}					
			}
		}
		
		drawTiles(graph);			
		
	}
	
	/**
	 * Draws each entity at its map position plus scroll offset and camera shift, skipping those
	 * whose bounds miss the 240x320 screen.
	 */
	private void drawLayer(Graphics g, int layer) {
		for (int b = 0; b < mapEntities[layer].length/5; b++) {			
			// clear the sprite
			entitySprites[mapEntities[layer][b * 5 + 0]].setPosition(0,0);
			entitySprites[mapEntities[layer][b * 5 + 0]].setAnimation(mapEntities[layer][b * 5 + 1], true);
			entitySprites[mapEntities[layer][b * 5 + 0]].setPosition(mapEntities[layer][b * 5 + 3] + offsetX + cameraShiftX, mapEntities[layer][b * 5 + 4] + offsetY + cameraShiftY);
			if(
				(entitySprites[mapEntities[layer][b * 5 + 0]].getRight() > 0) &&
				(entitySprites[mapEntities[layer][b * 5 + 0]].getLeft() < (240)) &&
				(entitySprites[mapEntities[layer][b * 5 + 0]].getBottom() > 0) &&
				(entitySprites[mapEntities[layer][b * 5 + 0]].getTop() < (320)) ) {
				entitySprites[mapEntities[layer][b * 5 + 0]].draw(g);						
			}
		}
	}
	
	/**
	 * Draws all layers straight to the screen in file order, tile layers cell by cell and entity
	 * layers through drawLayer.
	 */
	private void drawTiles(Graphics graph) {
		
		int firstCol = -(offsetX + cameraShiftX) / cellWidth;
		int firstRow = -(offsetY + cameraShiftY) / cellHeight;
		
		if((offsetY + cameraShiftY) > 0) {
			firstRow -= 1;
		}
		
		if((offsetX + cameraShiftX) > 0) {
			firstCol -= 1;
		}
			
		int visibleRight = firstCol + this.visibleCols + 1;
		int visibleBottom = firstRow + this.visibleRows + 1;				

		int pixelOffsetX = (offsetX - cameraShiftX) % cellWidth;
		int pixelOffsetY = (offsetY - cameraShiftY) % cellHeight;
		
		if(offsetY > 0) {
			pixelOffsetY = -(cellHeight-(pixelOffsetY));
		}
		
    	for(int i = 0 ; i < tileLayers.length ; i++) {
			
			if(layers[tileLayers[i]][0] ==(byte)'t') {
				
				// Only upper bounds are checked. Columns and rows left of or above the map go
				// through tileValue, which wraps them.
				for(int cols = firstCol; cols < (visibleRight) && cols < mapCols; cols++) {
					
					for(int rows = firstRow; rows < visibleBottom && rows < mapRows; rows++) {
					
						int spriteCell = tileValue(cols, rows, tileLayers[i]);
						int frameIndx = 0;
						
						// Tile values are frame numbers counted across all tileSprites in
						// order. With frame counts 10 and 8, value 13 is frame 3 of the second
						// sprite, and values of 18 or more draw nothing.
						for(int u = 0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(graph, spriteCell - (frameIndx), ((pixelOffsetX + ((cols - firstCol) * cellWidth))), pixelOffsetY + ((rows - firstRow) * cellHeight)); 							
								break;
							}					
							frameIndx += tileSprites[u].animationCount;
						}	
					}
				}				
			} else {		
				drawLayer(graph, tileLayers[i]);
			}								
		}	

		retainedBufferInvalid = false;	
		this.retainedColumn = 0;
		this.retainedRow = 0;	
	}

	private void redrawBuffer() {

		if(renderedMap == null || renderedMapGraphics == null) {
		 	return;
		} 		

		// First visible map column and row. Division truncates toward zero, so one is subtracted
		// for a positive offset. With offset 10 and cellWidth 16, -10/16 is 0, but column -1 is
		// already partly on screen.
		int firstCol = -(offsetX + cameraShiftX)/cellWidth;
		int firstRow = -(offsetY + cameraShiftY)/cellHeight;
		
		if((offsetY + cameraShiftY) > 0) {
			firstRow -= 1;
		}
		
		if((offsetX + cameraShiftX) > 0) {
			firstCol -= 1;
		}
	
		int visibleRight = firstCol + this.visibleCols + 1;
		int visibleBottom = firstRow + this.visibleRows + 1;
			
		// A full redraw lays the view out from buffer slot (0, 0), so the ring origin is reset
		// afterwards.
		if(retainedBufferInvalid == true) {
			
			renderedMapGraphics.setColor(0x000000);
			renderedMapGraphics.fillRect(0, 0, 240 + cellWidth, 320 + cellHeight);
						
			// Returning here leaves retainedBufferInvalid set, so the full redraw is tried again
			// on the next call.
			if (tileSprites == null) return;

			for (int cols = firstCol; cols < visibleRight && (wrapAround != false || (cols < mapCols && cols >= 0)); cols++) {

				for(int rows = firstRow; rows < visibleBottom && (wrapAround != false || (rows < mapRows && rows >= 0)); rows++) {
				
					for(int i = 0 ; i < tileLayers.length ; i++) {
					
						if(layers[tileLayers[i]][0] ==(byte)'t') {
						
							int spriteCell = tileValue(cols,rows, tileLayers[i]);
							int frameIndx = 0;
							
							for(int u = 0; u < tileSprites.length; u++) {
								if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {		 							
									tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - frameIndx, ((cols - firstCol) * cellWidth), ((rows - firstRow) * cellHeight)); 
									break;
								}
								frameIndx += tileSprites[u].animationCount;
							}
						} else {
							drawCell(renderedMapGraphics, tileLayers[i], cols * cellWidth, rows * cellHeight, (cols - firstCol) * cellWidth, (rows - firstRow) * cellHeight);
						}
					}
				}
			}
			
			retainedBufferInvalid = false;
			this.retainedColumn = 0;
			this.retainedRow = 0;
			
			return;	
		}
		
		// Incremental path: only the columns and rows that scrolled into view are drawn, each into
		// the ring slot that just left the view. Columns are shifted first at the old row lastRow,
		// and rows then use the new firstCol, so after both steps the buffer matches (firstCol,
		// firstRow). A jump of several cells is done one column or row at a time.
		if(firstCol != lastCol || firstRow != lastRow) {
		
			if(firstCol > lastCol) {
			
				for (int amt = 0; amt < firstCol - lastCol; amt++) {
					addColumnRight(lastCol + 1 + amt, lastRow);
				}
			
			} else if(firstCol < lastCol) {
				for(int amt = 0; amt < lastCol - firstCol; amt++) {
					addColumnLeft(lastCol - 1 - amt, lastRow);
				}
			}
			
			if(firstRow > lastRow) {
		
				for (int amt = 0; amt < firstRow - lastRow; amt++) {
					addRowBottom(firstCol, lastRow + 1 + amt);
				}
			}
			
			if(firstRow < lastRow) {
			
				for(int amt = 0; amt < lastRow - firstRow; amt++) {
					addRowTop(firstCol, lastRow - 1 - amt);
				}
			}
		
		}
		
		lastCol = firstCol;
		lastRow = firstRow;

	}
	
	/**
	 * Scrolls the ring one column to the right. columnIndexStart is the new first visible column
	 * and rowIndexStart the current first row. The entering map column, columnIndexStart +
	 * visibleCols, is drawn into slot retainedColumn, which held the column that just left on the
	 * left. The slot then advances.
	 */
	private void addColumnRight(int columnIndexStart, int rowIndexStart) {
		
		int visibleRight = columnIndexStart + this.visibleCols + 1;
		int visibleBottom = rowIndexStart + this.visibleRows + 1;				
		
		for(int rows = rowIndexStart ; rows < visibleBottom; rows++) {
		
			// Map rows are laid out in the ring starting at buffer row retainedRow, and rows that
			// would pass the bottom of the buffer wrap to its top. Example: with 21 buffer rows
			// and retainedRow 5, the first 16 rows go to buffer rows 5 to 20 and the last 5 to
			// buffer rows 0 to 4.
			if(rows < visibleBottom - this.retainedRow) {
				// Clear old tile here
				renderedMapGraphics.setColor(0x000000);
				// The slot is painted black first, so nothing of the column it held before shows
				// through.
				renderedMapGraphics.fillRect((retainedColumn * cellWidth), (rows - rowIndexStart) * cellHeight + (retainedRow * cellHeight), cellWidth, cellHeight);
								
				for(int i = 0 ; i < tileLayers.length ; i++) {
				
					if(layers[tileLayers[i]][0] == (byte)'t') {						
						
						int spriteCell = tileValue(visibleRight - 1,rows, tileLayers[i]);						
						int frameIndx = 0;

						// find the tile sprite holding this frame index
						for(int u=0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell- (frameIndx), (retainedColumn * cellWidth), (rows - rowIndexStart) * cellHeight + (retainedRow * cellHeight));		 						
								break;
							}
							frameIndx += tileSprites[u].animationCount;
						}
					} else {
						drawCell(renderedMapGraphics, tileLayers[i], wrapColumn(visibleRight - 1) * cellWidth, wrapRow(rows) * cellHeight, (retainedColumn * cellWidth), (rows - rowIndexStart) * cellHeight + (retainedRow * cellHeight));
					}					
				} 

			} else {
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect((retainedColumn * cellWidth), (rows - (visibleBottom - this.retainedRow)) * cellHeight, cellWidth, cellHeight);
						
				for(int i = 0; i < tileLayers.length; i++) {				
					if(layers[tileLayers[i]][0] == (byte)'t') {
											
						int spriteCell = tileValue(visibleRight - 1,rows, tileLayers[i]);
						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u=0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - frameIndx, (retainedColumn * cellWidth), (rows - (visibleBottom - this.retainedRow)) * cellHeight);
								break;
							}
							frameIndx += tileSprites[u].animationCount;
						}
					} else {
						drawCell(renderedMapGraphics, tileLayers[i], wrapColumn(visibleRight - 1) * cellWidth, wrapRow(rows) * cellHeight, (retainedColumn * cellWidth), (rows - (visibleBottom - this.retainedRow)) * cellHeight);
					}					
				} 
			} 			
		} 

		retainedColumn++;

		// visibleRight - columnIndexStart is visibleCols + 1, the buffer width in cells, so
		// retainedColumn stays in 0..visibleCols.
		if(retainedColumn >= visibleRight - columnIndexStart) {
			retainedColumn = 0;
       }

	}
	
	/**
	 * Scrolls the ring one column to the left. The slot is stepped back before drawing, because
	 * the slot left of the origin holds the rightmost column, which is the one leaving the view.
	 * columnIndexStart itself is the column entering.
	 */
	private void addColumnLeft(int columnIndexStart, int rowIndexStart) {
 		
		int visibleRight = columnIndexStart + this.visibleCols + 1;
		int visibleBottom = rowIndexStart + this.visibleRows + 1;				
		
		retainedColumn--;

		if(retainedColumn < 0) {
			retainedColumn = visibleRight - columnIndexStart - 1;
        } 

		for(int rows = rowIndexStart ; rows < visibleBottom; rows++) {
		
			if(rows < visibleBottom - this.retainedRow) {
				
				// Clear old tile here
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect((retainedColumn * cellWidth), (rows - rowIndexStart) * cellHeight + (retainedRow * cellHeight), cellWidth, cellHeight);
						
				for(int i = 0 ; i < tileLayers.length; i++) {
				
					if(layers[tileLayers[i]][0] ==(byte)'t') {
					
						int spriteCell = tileValue(columnIndexStart, rows, tileLayers[i]);
						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u = 0; u < tileSprites.length; u++) {
					 		if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - (frameIndx), (retainedColumn * cellWidth), (rows - rowIndexStart) * cellHeight + (retainedRow * cellHeight));		 						
								break;
							}						
							frameIndx += tileSprites[u].animationCount;
						}
					} else {
						drawCell(renderedMapGraphics, tileLayers[i], wrapColumn(columnIndexStart) * cellWidth, wrapRow(rows) * cellHeight, (retainedColumn * cellWidth), (rows - rowIndexStart) * cellHeight + (retainedRow * cellHeight));
					}					
				} 					
			} else {		
		
				// Clear old tile here
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect ((retainedColumn * cellWidth), (rows-(visibleBottom - this.retainedRow)) * cellHeight, cellWidth, cellHeight);
			
				for (int i = 0; i < tileLayers.length; i++) {
				
					if(layers[tileLayers[i]][0] == (byte)'t') {
					
						int spriteCell = tileValue(columnIndexStart, rows, tileLayers[i]);
						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u = 0; u < tileSprites.length; u++) {						
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - (frameIndx), (retainedColumn * cellWidth), (rows - (visibleBottom - this.retainedRow)) * cellHeight);
								break;
							}
							frameIndx += tileSprites[u].animationCount;
						}
					} else {
						drawCell(renderedMapGraphics, tileLayers[i], wrapColumn(columnIndexStart) * cellWidth, wrapRow(rows) * cellHeight, (retainedColumn * cellWidth), (rows - (visibleBottom - this.retainedRow)) * cellHeight);
					}					
				} 
			}			
		} 

	}

	/**
	 * Row counterpart of addColumnRight. It draws map row rowIndexStart + visibleRows into buffer
	 * row retainedRow, then advances retainedRow modulo visibleRows + 1. Columns wrap around
	 * retainedColumn the same way rows do in the column methods.
	 */
	private void addRowBottom(int columnIndexStart, int rowIndexStart) {
		
		int visibleRight = columnIndexStart + this.visibleCols + 1;
		int visibleBottom = rowIndexStart + this.visibleRows + 1;
			
		for(int cols = columnIndexStart ; cols < visibleRight; cols++) {
	
			if(cols < visibleRight - this.retainedColumn) {
			
				// Clear old tile here
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect(((cols - columnIndexStart) * cellWidth) + (retainedColumn * cellWidth), retainedRow * cellHeight, cellWidth, cellHeight);
		
				for(int i = 0; i < tileLayers.length; i++) {
										
					if(layers[tileLayers[i]][0] ==(byte)'t') {
					
						int spriteCell = tileValue(cols,visibleBottom-1, tileLayers[i]);					
						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u = 0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - (frameIndx), ((cols - columnIndexStart) * cellWidth) + (retainedColumn * cellWidth), retainedRow * cellHeight);		 						
								break;
							}
							frameIndx += tileSprites[u].animationCount;
						}
						
					} else {
						drawCell( renderedMapGraphics, tileLayers[i], wrapColumn(cols)*cellWidth, wrapRow(visibleBottom-1)*cellHeight,((cols - columnIndexStart) * cellWidth) + (retainedColumn * cellWidth),retainedRow * cellHeight);
					}					
				} 		
			} else {
				
				// Clear old tile here
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect(((cols - (visibleRight - this.retainedColumn)) * cellWidth), retainedRow * cellHeight, cellWidth, cellHeight);
							
				for(int i = 0 ; i < tileLayers.length ; i++) {
										
					if(layers[tileLayers[i]][0] == (byte)'t') {
					
						int spriteCell = tileValue(cols,visibleBottom-1, tileLayers[i]);					
						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u = 0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - (frameIndx), ((cols - (visibleRight - this.retainedColumn)) * cellWidth), retainedRow * cellHeight);		 						
								break;
							}
							 frameIndx += tileSprites[u].animationCount;
						}				
						
					} else {
						drawCell( renderedMapGraphics, tileLayers[i], wrapColumn(cols)*cellWidth, wrapRow(visibleBottom-1)*cellHeight,((cols - (visibleRight - this.retainedColumn)) * cellWidth),retainedRow * cellHeight);
					}					
				} 

			}

		}

		retainedRow++;

        if(retainedRow >= visibleBottom - rowIndexStart) {
			retainedRow = 0;
        } 
	}
		
	/**
	 * Row counterpart of addColumnLeft: retainedRow is stepped back first, then the new top row
	 * rowIndexStart is drawn into that slot.
	 */
	private void addRowTop(int columnIndexStart, int rowIndexStart) {
	
		int visibleRight = columnIndexStart + this.visibleCols + 1;
		int visibleBottom = rowIndexStart + this.visibleRows + 1;				

		retainedRow--;
	
		if(retainedRow < 0) {
			retainedRow = visibleBottom - rowIndexStart - 1;
        } 

			for(int cols = columnIndexStart ; cols < visibleRight; cols++) {
		
			if(cols < visibleRight - this.retainedColumn) {
				// Clear old tile here
			
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect(((cols - columnIndexStart) * cellWidth) + (retainedColumn * cellWidth), retainedRow * cellHeight, cellWidth, cellHeight);
						
				for(int i = 0 ; i < tileLayers.length ; i++) {
					
					if(layers[tileLayers[i]][0] == (byte)'t') {

						int spriteCell = tileValue(cols, rowIndexStart, tileLayers[i]);
						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u = 0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - (frameIndx), ((cols - columnIndexStart) * cellWidth) + (retainedColumn * cellWidth), retainedRow * cellHeight);		 						
								break;
							}
							frameIndx += tileSprites[u].animationCount;
						}
					} else {
						drawCell(renderedMapGraphics, tileLayers[i], wrapColumn(cols) * cellWidth, wrapRow(rowIndexStart) * cellHeight, ((cols - columnIndexStart) * cellWidth) + (retainedColumn * cellWidth), retainedRow * cellHeight);
					}						
				} 		
			} else {
			
				// Clear old tile here
				renderedMapGraphics.setColor(0x000000);
				renderedMapGraphics.fillRect(((cols - (visibleRight - this.retainedColumn)) * cellWidth), retainedRow * cellHeight, cellWidth, cellHeight);
								
				for(int i = 0 ; i < tileLayers.length ; i++) {
					
					if(layers[tileLayers[i]][0] == (byte)'t') {
					
						int spriteCell = tileValue(cols, rowIndexStart, tileLayers[i]);

						int frameIndx = 0;
						
						// find the tile sprite holding this frame index
						for(int u=0; u < tileSprites.length; u++) {
							if(spriteCell < (frameIndx + tileSprites[u].animationCount)) {
								tileSprites[u].drawFrame(renderedMapGraphics, spriteCell - (frameIndx), ((cols - (visibleRight - this.retainedColumn)) * cellWidth), retainedRow * cellHeight);		 						
								break;
							}
						 	frameIndx += tileSprites[u].animationCount;
						}
					} else {
						drawCell(renderedMapGraphics, tileLayers[i], wrapColumn(cols) * cellWidth, wrapRow(rowIndexStart) * cellHeight, ((cols - (visibleRight - this.retainedColumn)) * cellWidth), retainedRow * cellHeight);
					}					
				} 
			}			
		} 

	}

	private void drawBuffered(Graphics graph) {
		
		if(renderedMap == null || renderedMapGraphics == null) {
			return;
 		} 	
	
		redrawBuffer();
	
		// This is the sub-cell scroll in pixels. Java's % keeps the sign of the dividend, so a
		// positive offset is turned into a negative shift. Offset 10 with cellWidth 16 gives -6,
		// which is where map column -1 starts on screen.
		int offsetXPixelOnCanvas = (offsetX + cameraShiftX) % cellWidth;
		int offsetYPixelOnCanvas = (offsetY + cameraShiftY) % cellHeight;
		
		if(offsetY + cameraShiftY > 0) {
			offsetYPixelOnCanvas = -(cellHeight - offsetYPixelOnCanvas);
		}
		
		if(offsetX + cameraShiftX > 0) {
			offsetXPixelOnCanvas = -(cellWidth - offsetXPixelOnCanvas);
		}

		// Clear the whole screen
		graph.setClip(0, 0, 240 + cellWidth, 320 + cellHeight); 
		graph.fillRect(0, 0, 240 + cellWidth, 320 + cellHeight);
			
		// Draw map upperleft
		graph.setClip(offsetXPixelOnCanvas, offsetYPixelOnCanvas, (visibleCols + 1 - this.retainedColumn) * cellWidth, (visibleRows + 1 - this.retainedRow) * cellHeight);
		graph.drawImage(renderedMap, offsetXPixelOnCanvas - (this.retainedColumn * cellWidth), offsetYPixelOnCanvas - (this.retainedRow * cellHeight), 0);

		// Draw map upperright
		graph.setClip(offsetXPixelOnCanvas + (visibleCols + 1 - this.retainedColumn) * cellWidth, offsetYPixelOnCanvas, (this.retainedColumn) * cellWidth, (visibleRows + 1 - this.retainedRow) * cellHeight);
		graph.drawImage(renderedMap, offsetXPixelOnCanvas + (visibleCols + 1 - this.retainedColumn) * cellWidth, offsetYPixelOnCanvas - (this.retainedRow * cellHeight), 0);

		// Draw map lowerleft
		graph.setClip(offsetXPixelOnCanvas, offsetYPixelOnCanvas + (visibleRows + 1 - this.retainedRow) * cellHeight, (visibleCols + 1 - this.retainedColumn) * cellWidth, this.retainedRow * cellHeight);
		graph.drawImage(renderedMap, offsetXPixelOnCanvas - (this.retainedColumn * cellWidth), offsetYPixelOnCanvas + (visibleRows + 1 - this.retainedRow) * cellHeight, 0);

		// Draw map lowerright
		graph.setClip(offsetXPixelOnCanvas + (visibleCols + 1 - this.retainedColumn) * cellWidth, offsetYPixelOnCanvas + (visibleRows + 1 - this.retainedRow) * cellHeight, (this.retainedColumn) * cellWidth, (this.retainedRow) * cellHeight);
		graph.drawImage(renderedMap, offsetXPixelOnCanvas + (visibleCols + 1 - this.retainedColumn) * cellWidth, offsetYPixelOnCanvas + (visibleRows + 1 - this.retainedRow) * cellHeight, 0);

		// Reset clipping region
		graph.setClip(0, 0, 240, 320);

	}
	
	// returns the indexes of the entity layers ('c' and 's')
	private byte[] getDynamicLayers() {
	
		Vector tempVector = new Vector(); 

		for(int i = 0; i < layers.length; i++) {
			if(layers[i][0] == (byte)'c' || layers[i][0] == (byte)'s') {	
				tempVector.addElement(new Integer(i));
			}		 
		} 

		// Indexes are narrowed to byte, so they hold only for layer indexes up to 127.
		byte[] tempLayers = new byte[tempVector.size()];

		for(int i = 0; i < tempVector.size(); i++) {
			tempLayers[i] = (byte) ((Integer)tempVector.elementAt(i)).intValue();
		} 

		return tempLayers;
	}

	// returns the indexes of the drawn layers: tile layers ('t') and entity layers ('c' and 's')
	private byte[] getTileLayers() {
		
		Vector tempVector = new Vector(); 
		
		for(int i = 0; i < layers.length; i++) {
			if(layers[i][0] == (byte)'t' || layers[i][0] == (byte)'c' || layers[i][0] == (byte)'s') {
				tempVector.addElement(new Integer(i));
			}		 
		}

		byte[] tempLayers = new byte[tempVector.size()];

		for(int i = 0; i < tempVector.size(); i++) {
			tempLayers[i] = (byte) ((Integer)tempVector.elementAt(i)).intValue();
		} 

		return tempLayers;
	}

	/* find collisionlayer index for the layer with the collision Layer info */
	private int findCollisionLayer() {

		for(int c = 0; c < layers.length; c++) {
			// The first 'a' layer is the collision layer, and -1 means there is none.
			if(layers[c][0] == 'a') {
		 		return (c);
			}		
		} 
			
		return (-1); 	
	}

	/* check if the collisionlayer exists in the level */
	private boolean hasCollisionLayer() {	
		
		if(collisionLayer != -1) {
			return (true);
		}

		return (false);
	}

	/* Translates a map cell column index outside [0,mapWidth) to a valid index within the map*/
	private int wrapColumn(int col) {
	
		if(col < 0) {
			return (mapCols - 1)+((col + 1) % mapCols);
		}
		
		// Indexes of mapCols or more wrap with %, so column 23 on a 20-column map becomes 3.
		if(col >= mapCols) {
			return (col % mapCols);
		}
		
		return(col);
	}

	/* Translates a map cell row index outside [0,mapHeight) to a valid index within the map*/
	private int wrapRow(int row) {

		if(row < 0) {
			return(mapRows - 1) + ((row + 1) % mapRows);
		}
		
		if(row >= mapRows) {
			return(row % mapRows);
		}
				
		return(row);

	}

	/* Returns the cell value at the given cell column and row for the layer index*/
	private int tileAt(int col, int row, int layer) { 
		return(mapEntities[layer][wrapRow(row)*mapCols+wrapColumn(col)]);
	}
	
	// get the value of a cell on a layer
	private int tileValue(int col, int row, int layer) {
		return (tileAt(col, row, layer));
	}	 

	public final void release() {

		int i;
		if (tileSprites != null) {
			for (i = 0; i < tileSprites.length; i++) {
				GameCanvas.releaseSprite(tileSprites[i], true);
			}
			// Nulling the arrays makes a repeated call skip the sprite loops.
			tileSprites = null;
		}
		
		if (entitySprites != null) {
			for (i = 0; i < entitySprites.length; i++) {
				GameCanvas.releaseSprite(entitySprites[i], true);
			}
			entitySprites = null;
		}
		
		if (backgroundImage != null) {
			GameCanvas.releaseImage(backgroundImage, true);
		}
	}

	/*
	 * Checks whether the specified box lies outside impassable ('d') cells of the collision layer
	 */

	public final boolean isAreaFree(int x, int y, int width, int height){

		if(hasCollisionLayer() == false){
			return(true);
		}

		// A box at x 10 of width 20 with cellWidth 16 tests columns 0 and 1. A right edge exactly
		// on a cell boundary does not pull in the next cell.
		int firstCol = x/cellWidth; // first cell column of the box
		int firstRow = y/cellHeight; // first cell row of the box
		int endCol = (x + width)/cellWidth; // column after the box
		int endRow = (y + height)/cellHeight; // row after the box

		if((x + width)%cellWidth != 0){
			endCol += 1;
		}

		if((y + height)%cellHeight != 0){
			endRow += 1;
		}
		
		for (int col = firstCol; col < endCol; col++) {
		
			for (int row = firstRow; row < endRow; row++) {
							
				// The blocking value is the character 'd' stored in the collision layer, and cells
				// outside the map are looked up wrapped.
				if(tileValue(col, row, collisionLayer) == (byte)'d'){								
					return(false);
				}
			}
		}

		return(true);
	}

	/*
	* Returns the collision value above 30 of the cell containing the given coordinates, less 30, or -1
	*/
	public final int getCollisionIndex(int x, int y) {

		if(collisionLayer < 0) {
			return(-1);
		}

		// Values of 30 and up map to 0 and up: 35 gives 5, 30 gives 0, and 29 or less gives -1.
		int value = tileValue( x / cellWidth, y / cellHeight, collisionLayer) - 29;
		
		if (value-1 >= 0) { 
			return (value - 1); 
		} else { return (-1); }

	}
	
	/* Returns the collision value of the cell containing the given coordinates
	 * returns -1 if it is outside the range 0 to 29
	 */
	public final int getCollisionTile(int x, int y) {

		if(collisionLayer < 0) {
			return(-1);
		}
			
		int value = tileValue( x / cellWidth, y / cellHeight, collisionLayer);

		// An empty cell (-1) also yields -1.
		if (value < 0) {
			return (-1);
		}
		
		if (value > 29) {
			return (-1);
		}
		
		return value;
	}
}
