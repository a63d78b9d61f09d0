/*
 * Loads a tile map resource and draws it through an offscreen buffer that is used as a ring.
 * openMap reads the file's sections in order and builds tiles, blocking and sprites, filling
 * shared GameCanvas lists along the way; it then clamps the camera and paints the whole buffer. As
 * the camera moves, scrollBuffer shifts the ring offsets scrollX/scrollY and repaints only the
 * strips that come into view. paintWithWrap blits the buffer four times to undo the ring and then
 * draws the sprites. updateSprites rebuilds the drawY-sorted draw list for paintSprites, and tile
 * size and map dimensions are static, so all instances share them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    // 地图数据
    public static int mapCols; // 地图总列数
    public static int mapRows; // 地图总行数

    // 贴图块单元尺寸
    public static int tileWidth = 16;
    /**
     * Overwritten by every map header in readMapData. Tile cutting and region marker placement use
     * tileWidth on both axes, while monster positions and entity snapping use a fixed 16.
     */
    public static int tileHeight = 16;

    public Graphics bufferGraphics; // 离屏画布的画笔

    // 地图显示相关
    public int scrollX = 0; // 离屏绘制的X坐标，相对于"离屏画布"的坐标系
    public int scrollY = 0; // 离屏绘制的Y坐标，相对于"离屏画布"的坐标系

    int loadState = -1;
    private static int fogRadius = 2;
    private static int fogLayers = 4;
    static Random random = new Random();

    public Image mapBuffer; // 地图离屏缓存

    boolean mapLoaded = false;

    String mapName; // 地图名称
    Sprite viewport; // 地图显示视窗
    String[] tilesetNames; // 贴图文件名
    /**
     * Holds the file name of the most recent non-custom sprite read in any of the three layers, so
     * after loading it names the last such sprite in the file.
     */
    String lastSpriteName; // 上次读取的贴图文件名
    String mapTitle; // 地图标题
    int layerCount = 0; // 图层数量

    int pixelWidth; // 地图像素宽度
    int pixelHeight; // 地图像素高度

    // 地图图层数据
    private Tile[][][] tiles;
    /**
     * Indexed [row][col] and read only through isPassable; null after unload.
     */
    private boolean[][] blocked; // 阻挡数据

    /**
     * The three layers are painted in different ways: back sprites before everything else, front
     * sprites after everything else, and mid sprites only through drawList, where they are sorted
     * together with the actors.
     */
    private Effect[] backSprites; // 底层精灵
    private Effect[] midSprites; // 中层精灵
    private Effect[] frontSprites; // 顶层精灵

    public Region[] regions; // 区域数据
    public Effect[] regionSprites; // 区域标记特效

    /**
     * Turns the alignment byte (0 to 3) read in readEntities into the direction passed to
     * spawnSprite; alignment 0 becomes 2 and alignment 3 becomes 4.
     */
    int[] directionMap = { 2, 1, 3, 4 };

    public Vector events = new Vector(10, 10); // 已放置的事件对象
    static int defaultPriority = 2;
    static String pendingMapName = null;

    /**
     * Tile index of the ring offset before and after the latest scroll step; scrollBuffer repaints
     * a strip only when the two differ.
     */
    int prevTileX = 0;
    int prevTileY = 0;
    int curTileX = 0;
    int curTileY = 0;
    /**
     * The offset after the camera change is added but before it is wrapped. A value below 0, or at
     * least the buffer size, shows that the step crossed a buffer edge.
     */
    int rawScrollY; // 滚动Y坐标
    int rawScrollX; // 滚动X坐标

    /**
     * Rebuilt every frame by updateSprites and ordered by the sprite drawY field, so lower
     * sprites are painted later and overlap higher ones.
     */
    Vector drawList = new Vector(); // 绘制排序列表

    /**
     * The buffer is sized only here, from the screen size and whatever tileWidth and tileHeight
     * hold at construction; loading maps later never resizes it.
     */
    public TileMap() {
        createBuffer();
    }

    /**
     * The viewport is stored before unload, which leaves it alone. A name that contains ".map"
     * anywhere loses its last four characters, so "town.map" opens the resource "/town.map" under
     * the mapName "town".
     */
    public void loadMap(String name, Sprite stage) {
        viewport = stage;
        unload();
        if (name.indexOf(".map") != -1) {
            mapName = name.substring(0, name.length() - 4);
        } else {
            mapName = name;
        }
        openMap(mapName, stage);
    }

    private void openMap(String name, Sprite stage) {
        // Emptied before reading, so nothing queued for the previous map is kept.
        GameCanvas.spawnList.removeAllElements();
        scrollX = 0;
        scrollY = 0;
        InputStream stream = null;
        DataInputStream input = null;
        try {
            String path = new StringBuffer().append("/").append(name).toString();
            loadState = 0;
            // "".getClass() is String, and its getResourceAsStream resolves a path with a leading
            // "/" from the resource root. A missing file gives null, and the reads below then fail
            // inside this try.
            stream = "".getClass().getResourceAsStream(new StringBuffer().append(path).append(".map").toString());
            input = new DataInputStream(stream);
            // Each call consumes its section in file order, so these calls must keep this order;
            // collectMarkers reads nothing from the stream.
            readMapData(input);
            readEntities(input);
            readEvents(input);
            collectMarkers();
            readRegions(input);
        } catch (Exception e) {
            // A map that is missing or cut short stops here rather than being shown half read.
            throw new RuntimeException(name + ".map: " + e);
        } finally {
            try {
                // A failure while closing is ignored, so it cannot replace the exception thrown
                // above.
                input.close();
                input = null;
                stream = null;
            } catch (Exception e) {
            }
        }
        System.gc();
        // Runs after every section is read, so the clamp uses the new map size and the first full
        // paint uses the new tiles.
        centerAndRender(stage);
        runStartEvents();
    }

    /**
     * Calls checkTrigger on each event whose scriptType is 1, in vector order. Every element is
     * cast to Command, so any other object in the vector throws ClassCastException.
     */
    private void runStartEvents() {
        for (int i = 0; i < events.size(); i++) {
            Command cmd = (Command) events.elementAt(i);
            if (cmd.scriptType == 1) {
                cmd.checkTrigger();
            }
        }
    }

    /**
     * 读取区域数据
     *
     * @param input 输入流
     * @throws IOException
     */
    private void readRegions(DataInputStream input) throws IOException {
        // The count is one signed byte, so the file can describe 0 to 127 regions.
        byte regionCount = input.readByte();
        regions = new Region[regionCount];
        regionSprites = new Effect[regionCount];
        for (int i = 0; i < regionCount; i++) {
            // Each record is one UTF string followed by four ints. Java evaluates arguments left
            // to right, so the reads follow the file order.
            regions[i] = new Region(
                    input.readUTF(),
                    input.readInt(),
                    input.readInt(),
                    input.readInt(),
                    input.readInt());
            regionSprites[i] = new Effect(0, "M14");
            // The marker sits at the tile's horizontal centre and its bottom edge. With col
            // 3, row 2 and 16-pixel tiles the marker is at (56, 48). Both axes use tileWidth.
            int centerX = regions[i].col * tileWidth + tileWidth / 2;
            int centerY = regions[i].row * tileWidth + tileWidth;
            regionSprites[i].setPosition(centerX, centerY);
        }
    }

    /**
     * Releases the sprites of the current map and drops tiles, blocking, regions and the draw
     * list. Every array is null-checked, so this also works before any map was loaded and when
     * called twice in a row. The events vector is left as is until readEvents replaces it.
     */
    public void unload() {
        tiles = null;
        blocked = null;
        drawList.removeAllElements();
        if (backSprites != null) {
            for (int i = 0; i < backSprites.length; i++) {
                backSprites[i].release();
            }
        }
        if (midSprites != null) {
            for (int i = 0; i < midSprites.length; i++) {
                midSprites[i].release();
            }
        }
        if (frontSprites != null) {
            for (int i = 0; i < frontSprites.length; i++) {
                frontSprites[i].release();
            }
        }
        if (regionSprites != null) {
            for (int i = 0; i < regionSprites.length; i++) {
                regionSprites[i].release();
            }
        }
        backSprites = null;
        midSprites = null;
        frontSprites = null;
        regions = null;
        regionSprites = null;
        loadState = -1;
        GameCanvas.flashActive = false;
        GameCanvas.blackScreen = false;
    }

    /**
     * 读取地图基础数据
     *
     * @param input 输入流
     * @throws IOException
     */
    private void readMapData(DataInputStream input) throws IOException {
        // The header holds the tileset names, the title, then tile width and height; the sizes
        // overwrite the static tileWidth and tileHeight before any tile is cut. The tileset count
        // is a signed byte.
        tilesetNames = new String[input.readByte()];
        for (int i = 0; i < tilesetNames.length; i++) {
            tilesetNames[i] = input.readUTF();
        }
        mapTitle = input.readUTF();
        int tileW = input.readInt();
        int tileH = input.readInt();
        tileWidth = tileW;
        tileHeight = tileH;

        // 读取图块图片
        Image[] sheets = new Image[tilesetNames.length];
        // offsets holds running tile totals, which gives each sheet a block of global tile ids. A
        // 128x64 sheet of 16-pixel tiles has 8 * 4 = 32 tiles, so offsets[0] is 32; a following
        // 64x64 sheet adds 16, so offsets[1] is 48 and ids 32 to 47 belong to sheet 1.
        int[] offsets = new int[tilesetNames.length];
        int totalTiles = 0;
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = GameUtil.loadImage(new StringBuffer().append("/").append(tilesetNames[i]).toString());
            // Integer division drops any partial tile at a sheet's right or bottom edge.
            totalTiles += sheets[i].getWidth() / tileW * (sheets[i].getHeight() / tileH);
            offsets[i] = totalTiles;
        }

        mapCols = input.readInt();
        mapRows = input.readInt();
        layerCount = input.readByte();
        pixelWidth = tileWidth * mapCols;
        pixelHeight = tileHeight * mapRows;
        // Indexed [layer][row][col]; a cell stays null unless a non-negative tile id is read for
        // it.
        tiles = new Tile[layerCount][mapRows][mapCols];

        // 切割图块
        Image[] allTiles = new Image[totalTiles];
        for (int i = 0; i < offsets.length; i++) {
            int colsPerSheet = sheets[i].getWidth() / tileWidth;
            // Tiles are cut left to right, then top to bottom. With 8 columns per sheet, id 43 in
            // a sheet starting at 32 is local tile 11, cut from (3 * 16, 1 * 16) = (48, 16). Both
            // the source step and the cut size use tileWidth.
            int startIdx = i == 0 ? 0 : offsets[i - 1];
            for (int j = startIdx; j < offsets[i]; j++) {
                int srcX = (j - startIdx) % colsPerSheet * tileWidth;
                int srcY = (j - startIdx) / colsPerSheet * tileWidth;
                allTiles[j] = Image.createImage(sheets[i], srcX, srcY, tileWidth, tileWidth, 0);
            }
        }

        // 读入图层
        for (int layer = 0; layer < layerCount; layer++) {
            // Cells are stored column by column within each layer: for every column, all of its
            // rows. A negative id leaves the cell empty; other ids index the cut table.
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    int tileId = input.readInt();
                    if (tileId >= 0)
                        tiles[layer][row][col] = new Tile(allTiles[tileId], tileId);
                }
            }
        }

        // The cut images are still held by the Tile objects; only this lookup table is dropped.
        for (int i = 0; i < totalTiles; i++)
            allTiles[i] = null;
        allTiles = null;
        sheets = null;

        // 读入变换参数
        for (int layer = 0; layer < layerCount; layer++) {
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    byte flags = input.readByte();
                    if (tiles[layer][row][col] != null)
                        tiles[layer][row][col].setTransform(flags);
                }
            }
        }

        // 读入阻挡数据
        blocked = new boolean[mapRows][mapCols];
        for (int col = 0; col < mapCols; col++) {
            for (int row = 0; row < mapRows; row++) {
                blocked[row][col] = input.readBoolean();
            }
        }

        // 读入怪物数据
        if (input.readBoolean()) {
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                int type = input.readInt();
                int x = input.readInt();
                int y = input.readInt();
                MonsterSprite monster = new MonsterSprite(type);
                // Positions are stored in 16-pixel units whatever the tile size, so cell (3, 2)
                // becomes (48, 32).
                monster.setPosition(x * 16, y * 16);
                GameCanvas.monsters.addElement(monster);
            }
        }

        // 读入底层精灵
        int backCount = input.readInt();
        backSprites = null;
        backSprites = new Effect[backCount];
        for (int i = 0; i < backCount; i++) {
            // A plain sprite stores a frame byte. A custom sprite stores an animation index and is
            // then advanced i % 3 times, so the sprite at index 5 gets two updates before it is
            // first drawn.
            boolean hasCustom = input.readBoolean();
            Image image = null;
            Image[] states = null;
            Effect sprite;
            if (!hasCustom) {
                byte subType = input.readByte();
                String fileName = input.readUTF();
                lastSpriteName = fileName;
                sprite = new Effect(1, fileName);
                sprite.setFrame(subType);

            } else {
                int direction = input.readInt();
                String fileName = input.readUTF();
                sprite = new Effect(1, fileName);
                sprite.anim.setIndex(direction);
                for (int j = 0; j < i % 3; j++) {
                    sprite.update();
                }
            }
            sprite.drawX = input.readInt();
            sprite.drawY = input.readInt();
            sprite.anchorX = input.readInt();
            sprite.anchorY = input.readInt();
            // The stored point is shifted by half the horizontal anchor and the full vertical
            // anchor; x 100 with anchorX 20 gives 110.
            sprite.drawX += sprite.anchorX / 2;
            sprite.drawY += sprite.anchorY;
            sprite.setPosition(sprite.drawX, sprite.drawY);
            // zOrder is stored, but nothing in this class sorts by it; drawList orders sprites by
            // drawY.
            sprite.zOrder = input.readInt();
            backSprites[i] = sprite;
        }

        // 读入中层精灵
        int midCount = input.readInt();
        midSprites = null;
        midSprites = new Effect[midCount];
        for (int i = 0; i < midCount; i++) {
            boolean hasCustom = input.readBoolean();
            Image image = null;
            Image[] states = null;
            Effect sprite;
            if (!hasCustom) {
                byte subType = input.readByte();
                String fileName = input.readUTF();
                lastSpriteName = fileName;
                sprite = new Effect(1, fileName);
                sprite.setFrame(subType);

            } else {
                int direction = input.readInt();
                String fileName = input.readUTF();
                // Custom mid and front sprites pass 0 as the first Effect argument, where the back
                // layer passes 1.
                sprite = new Effect(0, fileName);
                sprite.anim.setIndex(direction);
                for (int j = 0; j < i % 3; j++) {
                    sprite.update();
                }
            }
            sprite.drawX = input.readInt();
            sprite.drawY = input.readInt();
            sprite.anchorX = input.readInt();
            sprite.anchorY = input.readInt();
            sprite.drawX += sprite.anchorX / 2;
            sprite.drawY += sprite.anchorY;
            sprite.setPosition(sprite.drawX, sprite.drawY);
            sprite.zOrder = input.readInt();
            midSprites[i] = sprite;
        }

        // 读入顶层精灵
        int frontCount = input.readInt();
        frontSprites = null;
        frontSprites = new Effect[frontCount];
        for (int i = 0; i < frontCount; i++) {
            boolean hasCustom = input.readBoolean();
            Image image = null;
            Image[] states = null;
            Effect sprite;
            if (!hasCustom) {
                byte subType = input.readByte();
                String fileName = input.readUTF();
                lastSpriteName = fileName;
                sprite = new Effect(1, fileName);
                sprite.setFrame(subType);

            } else {
                int direction = input.readInt();
                String fileName = input.readUTF();
                sprite = new Effect(0, fileName);
                sprite.anim.setIndex(direction);
                for (int j = 0; j < i % 3; j++) {
                    sprite.update();
                }
            }
            sprite.drawX = input.readInt();
            sprite.drawY = input.readInt();
            sprite.anchorX = input.readInt();
            sprite.anchorY = input.readInt();
            sprite.drawX += sprite.anchorX / 2;
            sprite.drawY += sprite.anchorY;
            sprite.setPosition(sprite.drawX, sprite.drawY);
            sprite.zOrder = input.readInt();
            frontSprites[i] = sprite;
        }
    }

    /**
     * 读取实体数据
     *
     * @param input 输入流
     * @return 是否包含玩家
     * @throws IOException
     */
    private boolean readEntities(DataInputStream input) throws IOException {
        // Each entity record holds x, y, type and then two bytes; the second byte indexes
        // directionMap.
        GameCanvas.resetStack();
        boolean hasPlayer = false;
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            int x = input.readInt();
            int y = input.readInt();
            int type = input.readInt();
            int colorFlag = input.readByte();
            int alignment = input.readByte();
            // 坐标对齐到16像素格子中心
            if (type == GameCanvas.getPlayer().kind) {
                GameCanvas.player.setPosition(x / 16 * 16 + 8, y / 16 * 16 + 8);
                hasPlayer = true;
            } else {
                GameCanvas.spawnSprite(type, x / 16 * 16 + 8, y / 16 * 16 + 8, directionMap[alignment], false);
            }
        }
        return hasPlayer;
    }

    /**
     * 读取事件数据
     *
     * @param input 输入流
     * @throws IOException
     */
    private void readEvents(DataInputStream input) throws IOException {
        // Replaced before reading, so events from the previous map are gone; GameLookup.addBlock is
        // expected to fill this vector.
        events = new Vector(10, 10);
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            // Each record holds four shorts, a byte, a boolean, a UTF path that is given a leading
            // "/", a short and a boolean, read in argument order.
            GameLookup.addBlock(this,
                    input.readShort(),
                    input.readShort(),
                    input.readShort(),
                    input.readShort(),
                    input.readByte(),
                    input.readBoolean(),
                    new StringBuffer().append("/").append(input.readUTF()).toString(),
                    input.readShort(),
                    input.readBoolean());
        }
    }

    /**
     * Builds a marker for every building whose name begins with this map's name and is not hidden.
     * Each marker keeps its building index.
     */
    private void collectMarkers() {
        // The vector is replaced rather than cleared, so the previous map's markers are dropped.
        // The test is a prefix match: for the map "town", a building named "town2" also matches.
        GameCanvas.buildingMarkers = new Vector();
        for (int i = 0; i < GameCanvas.buildings.length; i++) {
            if (GameCanvas.buildings[i].name.startsWith(mapName) && !GameCanvas.buildings[i].hidden) {
                BuildingMarker entity = new BuildingMarker();
                entity.setPosition(GameCanvas.buildings[i].x, GameCanvas.buildings[i].y);
                entity.building = i;
                GameCanvas.buildingMarkers.addElement(entity);
            }
        }
    }

    private void centerAndRender(Sprite viewer) {
        clampCamera(viewer);
        paintMap(bufferGraphics);
    }

    /**
     * Centres the camera on the viewer's getX/getY point, snapped down to 16 pixels, then
     * clamps it. The lower bound is applied first, so on a map smaller than the screen the upper
     * clamp can leave the camera negative.
     */
    void clampCamera(Sprite viewer) {
        int camX = viewer.getX();
        int camY = viewer.getY();
        // Division truncates toward zero, then the result is multiplied back. With a 240-pixel
        // screen and viewer x 300, (300 - 120) / 16 * 16 = 176. With x 100, -20 / 16 * 16 = -16,
        // which the next check raises to 0.
        GameCanvas.cameraX = (camX - GameCanvas.screenWidth / 2) / 16 * 16;
        GameCanvas.cameraY = (camY - GameCanvas.screenHeight / 2) / 16 * 16;

        if (GameCanvas.cameraX <= 0) {
            GameCanvas.cameraX = 0;
        }
        if (GameCanvas.cameraY <= 0) {
            GameCanvas.cameraY = 0;
        }
        // The upper bound is the map width minus the screen width rounded up to 16. A 50-column
        // map of 16-pixel tiles on a 240-pixel screen gives 800 - 240 = 560.
        if (GameCanvas.cameraX >= mapCols * tileWidth - (GameCanvas.screenWidth + 15) / 16 * 16) {
            GameCanvas.cameraX = mapCols * tileWidth - (GameCanvas.screenWidth + 15) / 16 * 16;
        }
        if (GameCanvas.cameraY >= mapRows * tileHeight - (GameCanvas.screenHeight + 15) / 16 * 16) {
            GameCanvas.cameraY = mapRows * tileHeight - (GameCanvas.screenHeight + 15) / 16 * 16;
        }
    }

    private void createBuffer() {
        // The buffer is one tile larger than the screen rounded up to whole tiles: a 240 by 320
        // screen with 16-pixel tiles gives 256 by 336.
        int bufW = (GameCanvas.screenWidth + 15) / tileWidth * tileWidth + tileWidth;
        int bufH = (GameCanvas.screenHeight + 15) / tileHeight * tileHeight + tileHeight;
        mapBuffer = null;
        mapBuffer = Image.createImage(bufW, bufH);
        bufferGraphics = mapBuffer.getGraphics();
    }

    /**
     * Does a full repaint after clamping. scrollBuffer, by contrast, paints only the strips
     * exposed by camera movement.
     */
    public void renderView(Sprite viewer) {
        clampCamera(viewer);
        paintMap(bufferGraphics);
    }

    /**
     * Full repaint of the buffer for the current camera. The ring offset is reset to 0, and the
     * camera is recorded in paintedCameraX/level as the last painted position that scrollBuffer compares
     * against.
     */
    public void paintMap(Graphics gfx) {
        scrollX = 0;
        scrollY = 0;
        GameCanvas.paintedCameraX = GameCanvas.cameraX;
        GameCanvas.paintedCameraY = GameCanvas.cameraY;
        gfx.setColor(0);
        gfx.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        gfx.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

        // The grid covers the whole buffer, plus one extra column or row when the camera is not on
        // a tile boundary. With cameraX 40 and 16-pixel tiles, startCol is 2 and offsetX is 8, so
        // column 2 is drawn at x -8 before shake.
        int visibleCols = mapBuffer.getWidth() / tileWidth;
        int visibleRows = mapBuffer.getHeight() / tileHeight;
        int startCol = Math.abs(GameCanvas.cameraX / tileWidth);
        int startRow = Math.abs(GameCanvas.cameraY / tileHeight);
        int offsetX = GameCanvas.cameraX % tileWidth;
        int offsetY = GameCanvas.cameraY % tileHeight;

        if (offsetX != 0) visibleCols++;
        if (offsetY != 0) visibleRows++;

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = startRow; row <= startRow + visibleRows && row < mapRows; row++) {
                for (int col = startCol; col <= startCol + visibleCols && col < mapCols; col++) {
                    // shakeX/shakeY shift every tile by a shared screen offset.
                    int drawX = (col - startCol) * tileWidth - offsetX + GameCanvas.shakeX;
                    int drawY = (row - startRow) * tileHeight - offsetY + GameCanvas.shakeY;
                    if (tiles[layer][row][col] != null)
                        tiles[layer][row][col].draw(gfx, drawX, drawY);
                }
            }
        }
    }

    /**
     * Scrolls the ring buffer by the camera change since the last full paint, repainting only the
     * rows or columns that come into view. Vertical is handled before horizontal. paintedCameraX/level are
     * not updated here.
     */
    public void scrollBuffer() {
        // Measured against paintedCameraY, which in this class only paintMap sets.
        int deltaY = GameCanvas.cameraY - GameCanvas.paintedCameraY;
        int absDeltaY = Math.abs(deltaY);
        if (absDeltaY != 0) {
            // Wrapping example with a 256-pixel buffer: offset 250 plus 16 is raw 266 and wraps to
            // 10; offset 4 minus 16 is raw -12 and wraps to 244.
            prevTileY = scrollY / tileHeight;
            scrollY += deltaY;
            rawScrollY = scrollY;
            if (scrollY < 0) {
                scrollY = mapBuffer.getHeight() + scrollY;
            }
            if (scrollY >= mapBuffer.getHeight()) {
                scrollY = Math.abs(scrollY % mapBuffer.getHeight());
            }
            curTileY = scrollY / tileHeight;
            // Movement that stays inside the same tile row of the buffer repaints nothing.
            if (curTileY != prevTileY) {
                // When the step crossed a buffer edge, the strip is also drawn at the unwrapped
                // offset. Drawing outside the image is dropped, and the draw at the wrapped offset
                // below covers the rest of the seam.
                if (rawScrollY < 0) {
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.cameraY, mapBuffer.getWidth() - scrollX, absDeltaY, scrollX,
                            rawScrollY, true);
                    paintStrip(bufferGraphics, GameCanvas.cameraX + (mapBuffer.getWidth() - scrollX), GameCanvas.cameraY, scrollX,
                            absDeltaY, 0, rawScrollY, true);
                }
                if (rawScrollY >= mapBuffer.getHeight()) {
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.paintedCameraY + mapBuffer.getHeight(),
                            mapBuffer.getWidth() - scrollX, absDeltaY, scrollX, rawScrollY - absDeltaY, true);
                    paintStrip(bufferGraphics, GameCanvas.cameraX + (mapBuffer.getWidth() - scrollX),
                            GameCanvas.paintedCameraY + mapBuffer.getHeight(), scrollX, absDeltaY, 0, rawScrollY - absDeltaY, true);
                }
                // Each strip is drawn in two pieces because the horizontal offset splits the
                // buffer. Buffer x from scrollX to the right edge shows the map from cameraX, and
                // buffer x from 0 to scrollX shows the map from cameraX plus the buffer width
                // minus scrollX.
                if (deltaY < 0) {
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.cameraY, mapBuffer.getWidth() - scrollX, absDeltaY, scrollX,
                            scrollY, true);
                    paintStrip(bufferGraphics, GameCanvas.cameraX + (mapBuffer.getWidth() - scrollX), GameCanvas.cameraY, scrollX,
                            absDeltaY, 0, scrollY, true);
                } else {
                    // Moving down, the new rows lie one buffer height below the last painted top
                    // and go into the slot just vacated. If the buffer was painted at y 0, is 256
                    // high and the camera steps 16 pixels, the offset becomes 16 and map y 256 is
                    // drawn at buffer y 0.
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.paintedCameraY + mapBuffer.getHeight(),
                            mapBuffer.getWidth() - scrollX, absDeltaY, scrollX, scrollY - absDeltaY, true);
                    paintStrip(bufferGraphics, GameCanvas.cameraX + (mapBuffer.getWidth() - scrollX),
                            GameCanvas.paintedCameraY + mapBuffer.getHeight(), scrollX, absDeltaY, 0, scrollY - absDeltaY, true);
                }
            }
        }

        int deltaX = GameCanvas.cameraX - GameCanvas.paintedCameraX;
        int absDeltaX = Math.abs(deltaX);
        // The horizontal pass mirrors the vertical one and uses the scrollY already updated above.
        // Its strips split at scrollY: buffer rows from scrollY down show the map from cameraY,
        // and rows above it show the map from cameraY plus the buffer height minus scrollY.
        if (absDeltaX != 0) {
            prevTileX = scrollX / tileWidth;
            scrollX += deltaX;
            rawScrollX = scrollX;
            if (scrollX < 0) {
                scrollX = mapBuffer.getWidth() + scrollX;
            }
            if (scrollX >= mapBuffer.getWidth()) {
                scrollX = Math.abs(scrollX % mapBuffer.getWidth());
            }
            curTileX = scrollX / tileWidth;
            if (curTileX != prevTileX) {
                if (rawScrollX < 0) {
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.cameraY + (mapBuffer.getHeight() - scrollY), absDeltaX,
                            scrollY, rawScrollX, 0, false);
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.cameraY, absDeltaX, mapBuffer.getHeight() - scrollY,
                            rawScrollX, scrollY, false);
                }
                if (rawScrollX >= mapBuffer.getWidth()) {
                    paintStrip(bufferGraphics, GameCanvas.paintedCameraX + mapBuffer.getWidth(),
                            GameCanvas.cameraY + (mapBuffer.getHeight() - scrollY), absDeltaX, scrollY, rawScrollX - absDeltaX,
                            0, false);
                    paintStrip(bufferGraphics, GameCanvas.paintedCameraX + mapBuffer.getWidth(), GameCanvas.cameraY, absDeltaX,
                            mapBuffer.getHeight() - scrollY, rawScrollX - absDeltaX, scrollY, false);
                }
                if (deltaX < 0) {
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.cameraY + (mapBuffer.getHeight() - scrollY), absDeltaX,
                            scrollY, scrollX, 0, false);
                    paintStrip(bufferGraphics, GameCanvas.cameraX, GameCanvas.cameraY, absDeltaX, mapBuffer.getHeight() - scrollY,
                            scrollX, scrollY, false);
                } else {
                    paintStrip(bufferGraphics, GameCanvas.paintedCameraX + mapBuffer.getWidth(),
                            GameCanvas.cameraY + (mapBuffer.getHeight() - scrollY), absDeltaX, scrollY, scrollX - absDeltaX, 0,
                            false);
                    paintStrip(bufferGraphics, GameCanvas.paintedCameraX + mapBuffer.getWidth(), GameCanvas.cameraY, absDeltaX,
                            mapBuffer.getHeight() - scrollY, scrollX - absDeltaX, scrollY, false);
                }
            }
        }
    }

    /**
     * Draws the map rectangle that starts at (camX, camY), pixelW by pixelH, into the buffer at
     * (scrX, scrY). isHorizontal is true for the full-width strips that scrollBuffer paints on
     * vertical movement.
     */
    private void paintStrip(Graphics gfx, int camX, int camY, int pixelW, int pixelH, int scrX, int scrY,
            boolean isHorizontal) {
        int startCol = Math.abs(camX / tileWidth);
        int startRow = Math.abs(camY / tileHeight);
        int offsetX = camX % tileWidth;
        int offsetY = camY % tileHeight;
        int tilesX = 0;
        int tilesY = 0;
        // One tile more than the pixel size covers a strip that starts partway into a tile; the
        // extra tile is dropped when the strip is aligned. An aligned 240-pixel strip of 16-pixel
        // tiles draws 240 / 16 + 1 - 1 = 15 columns.
        int cols = pixelW / tileWidth + 1;
        int rows = pixelH / tileHeight + 1;

        if (isHorizontal) {
            if (scrX == 0 || scrollX % tileWidth == 0) {
                cols--;
            }
            // the strip's own rows need no extra one when it starts on a tile boundary
            if (offsetY == 0) {
                rows--;
            }
        } else {
            if (scrY == 0 || scrollY % tileHeight == 0) {
                rows--;
            }
            if (offsetX == 0) {
                cols--;
            }
        }

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = startRow; row < startRow + rows && row < mapRows; row++) {
                for (int col = startCol; col < startCol + cols && col < mapCols; col++) {
                    int drawX = scrX + (col - startCol) * tileWidth - offsetX;
                    int drawY = scrY + (row - startRow) * tileHeight - offsetY;
                    if (tiles[layer][row][col] != null)
                        tiles[layer][row][col].draw(gfx, drawX, drawY);
                }
            }
        }     
    }
    /**
     * 对离屏缓存进行平铺排列
     *
     * @param gfx 画笔
     */
    public void paintWithWrap(Graphics gfx) {
        // The four copies place the buffer point (scrollX, scrollY) at the screen origin. With
        // scrollX 16, the first copy shows buffer x 16 onward at screen x 0, and the copies at
        // width - 16 fill the right-hand strip with buffer x 0 to 16. The shake offset moves all
        // four copies together.
        gfx.drawImage(
                mapBuffer,
                0 - scrollX + GameCanvas.shakeX,
                0 - scrollY + GameCanvas.shakeY,
                0);
        gfx.drawImage(
                mapBuffer,
                mapBuffer.getWidth() - scrollX + GameCanvas.shakeX,
                mapBuffer.getHeight() - scrollY + GameCanvas.shakeY,
                0);
        gfx.drawImage(
                mapBuffer,
                mapBuffer.getWidth() - scrollX + GameCanvas.shakeX,
                0 - scrollY + GameCanvas.shakeY,
                0);
        gfx.drawImage(
                mapBuffer,
                0 - scrollX + GameCanvas.shakeX,
                mapBuffer.getHeight() - scrollY + GameCanvas.shakeY,
                0);
        paintSprites(gfx);
    }

    /**
     * Cells outside the map count as passable, so isPassable(-1, 0) is true; in-range cells need a
     * loaded map.
     */
    public boolean isPassable(int col, int row) {
        return col < 0 || row < 0 || col > mapCols - 1 || row > mapRows - 1
                ? true
                : !blocked[row][col];
    }

    /**
     * Back sprites and region markers are drawn without culling before the sorted list. Only the
     * list entries that pass isOnScreen are drawn, and front sprites come last. drawList is drawn
     * as updateSprites last built it.
     */
    public void paintSprites(Graphics gfx) {
        paintSpriteArray(backSprites, gfx);
        paintSpriteArray(regionSprites, gfx);
        for (int i = 0; i < drawList.size(); i++) {
            Sprite sprite = (Sprite) drawList.elementAt(i);
            if (isOnScreen(sprite)) {
                sprite.paint(gfx);
            }
        }
        paintSpriteArray(frontSprites, gfx);
    }

    private void paintSpriteArray(Effect[] sprites, Graphics gfx) {
        // There is no null check, so the array must come from a loaded map; after unload these
        // arrays are null.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].paint(gfx);
        }
    }

    public int getPixelWidth() {
        return mapCols * tileWidth;
    }

    public int getPixelHeight() {
        return mapRows * tileHeight;
    }

    /**
     * Uses drawX/drawY as the sprite's position and the anchors as margins, compared against the
     * buffer size rather than the screen.
     */
    boolean isOnScreen(Sprite sprite) {
        // With cameraX 100, a 256-pixel buffer and anchorX 20, any drawX from 80 to 376 passes the
        // horizontal test.
        return sprite.drawX - GameCanvas.cameraX >= 0 - sprite.anchorX
                && sprite.drawX - GameCanvas.cameraX <= mapBuffer.getWidth() + sprite.anchorX
                && sprite.drawY - GameCanvas.cameraY >= 0 - sprite.anchorY
                && sprite.drawY - GameCanvas.cameraY <= mapBuffer.getHeight() + sprite.anchorY;
    }

    /**
     * Needs a loaded map, because all four arrays are accessed without null checks. Mid sprites
     * are inserted sorted like the actors.
     */
    public void updateSprites() {
        for (int i = 0; i < regionSprites.length; i++) {
            regionSprites[i].update();
        }
        for (int i = 0; i < backSprites.length; i++) {
            backSprites[i].update();
        }
        for (int i = 0; i < midSprites.length; i++) {
            midSprites[i].update();
        }
        for (int i = 0; i < frontSprites.length; i++) {
            frontSprites[i].update();
        }
        // The list is rebuilt from scratch on each call: mid sprites first, then visible markers,
        // actors, animations and, while the game is active, monsters.
        drawList.removeAllElements();
        for (int i = 0; i < midSprites.length; i++) {
            // Insertion order settles ties. A sprite goes before the first entry whose drawY is
            // equal or larger, so if a monster and a mid sprite both sit at drawY 64, the monster
            // ends up first and is painted underneath.
            insertSorted(drawList, midSprites[i]);
        }
        for (int i = 0; i < GameCanvas.buildingMarkers.size(); i++) {
            BuildingMarker marker = (BuildingMarker) GameCanvas.buildingMarkers.elementAt(i);
            // Only visible markers are drawn; hidden ones still stay in buildingMarkers.
            if (marker.visible) {
                insertSorted(drawList, marker);
            }
        }
        for (int i = 0; i < GameCanvas.mapActors.size(); i++) {
            Sprite entity = (Sprite) GameCanvas.mapActors.elementAt(i);
            insertSorted(drawList, entity);
        }
        for (int i = 0; i < GameCanvas.animations.size(); i++) {
            Sprite entity = (Sprite) GameCanvas.animations.elementAt(i);
            insertSorted(drawList, entity);
        }
        // Monsters join the draw list only while the game is active.
        if (GameCanvas.gameActive) {
            for (int i = 0; i < GameCanvas.monsters.size(); i++) {
                Sprite entity = (Sprite) GameCanvas.monsters.elementAt(i);
                insertSorted(drawList, entity);
            }
        }
    }

    // 按纵坐标升序插入，实现遮挡排序
    private int insertSorted(Vector list, Sprite sprite) {
        // A linear scan, so each insert costs up to the list length. Returns the insert index,
        // which updateSprites does not use.
        int idx = 0;
        for (idx = 0; idx < list.size() && ((Sprite) list.elementAt(idx)).drawY < sprite.drawY; idx++) {
        }
        list.insertElementAt(sprite, idx);
        return idx;
    }
}
