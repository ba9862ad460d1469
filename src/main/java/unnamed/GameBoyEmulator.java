/*
 * Runs a Game Boy cartridge image inside a MIDP canvas. loadRom joins ten JAR resources and
 * expands their run-length packed data into romData. run then interprets opcodes against the 64 KB
 * memory array on whichever thread executes this Runnable, reading the switchable 16 KB bank from
 * romData. Cycle counts fire three events per scanline, which update the LCD status, timer and
 * divider registers, dispatch interrupts and, in one frame of seven, render lines into
 * screenBuffer. The key handlers either feed joypad bits or drive a paused menu. The menu's save
 * and load ask the paused CPU thread to pack or unpack its registers through stateWritten and
 * stateRead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.free.d508.v0.MGBMIDlet;

// Game Boy emulator core: CPU interpreter, memory mapping, scanline
// renderer and the in-game menu.
public class GameBoyEmulator implements Runnable {

    /**
     * Loaded from resource "/b" by drawLogo. It is drawn centred on the loading screen and again
     * as the banner of every menu screen by drawMenuFrame.
     */
    private Image logoImage;
    /**
     * Soft key images from "/m1" and "/m2", drawn once into the bottom corners by showTitle.
     */
    private Image softKeyLeftImage;
    private Image softKeyRightImage;
    /**
     * Left edge of the 160-pixel game area on the 176-pixel-wide canvas. initEmulator sets it to 8
     * so the picture is centred, and the frame output, the clip and most menu drawing are offset
     * from it.
     */
    private static int screenX;
    /**
     * Menu state packed into bits. The values 0 and 1 alone are the quit prompt with yes or no
     * highlighted. Bits 4 to 7 hold the selected tab, 1 to 4; bits 8 to 11 hold the save slot
     * cursor and bits 12 to 15 the load slot cursor, each 0 while no slot list is shown, otherwise
     * 1 to 3. Example: 16 + 512 = 528 is the save tab with the second slot highlighted.
     */
    private int menuState;
    /**
     * Text shown for each of the three slots. "" means not yet read, so drawSaveSlots asks
     * loadSlot for the stored play time; a time string stays cached until the menu is opened
     * again.
     */
    private String[] saveSlots;
    /**
     * Name read from the ROM header; it also forms the record store names, with the slot index
     * appended to it.
     */
    private static String gameTitle;
    /**
     * Flat 64 KB address space indexed by the 16-bit address. Reads of 16384..32767 are redirected
     * to romData, so the bank 1 copy placed here by loadRom is used only by direct array accesses
     * such as pops and the read-modify-write opcodes.
     */
    private static byte[] memory;
    /**
     * Expanded cartridge image with bank n at n * 16384; its length sets romBankCount.
     */
    private static byte[] romData;
    /**
     * Fixed 32-byte state record passed between the two threads: the CPU thread packs or unpacks
     * it, and saveToSlot and loadSlot store or fetch it.
     */
    private static byte[] saveStateBuffer;
    private static boolean running;
    private static int partCount;
    /**
     * Start of the current play period, set when emulation starts and after a load.
     */
    private long lastTimeMillis;
    /**
     * Milliseconds since lastTimeMillis, measured when the menu opens; saveToSlot turns it into
     * seconds.
     */
    private long elapsedMillis;
    /**
     * Seconds of play restored from a loaded slot, added to elapsedMillis / 1000 when saving.
     */
    private long savedPlayTime;
    /**
     * RGB values for background color indexes 0 to 3, rebuilt by decodeTile whenever 65351
     * changes. drawSpriteRow compares screen pixels with entry 0 for sprites drawn behind the
     * background.
     */
    private static int[] currentPalette;
    /**
     * Two sprite palettes of four RGB values each, chosen by bit 4 of a sprite's flags and rebuilt
     * only when a frame is shown.
     */
    private static int[][] paletteTables;
    /**
     * Four grays from white at index 0 to black at index 3, shared by currentPalette and both
     * sprite palettes.
     */
    private static int[] grayPalette;
    /**
     * Decoded pixels of all 384 tiles, 64 RGB values each in row order; tile t starts at t * 64.
     */
    private static int[] tileCache;
    /**
     * The 160 by 144 RGB picture, with line y starting at y * 160; run draws it to the canvas in
     * each shown frame.
     */
    private static int[] screenBuffer;
    /**
     * Eight pixel rows of 168 values (21 tiles) for one tile row of the background map; every line
     * of that tile row copies from it.
     */
    private static int[] backgroundStrip;
    /**
     * Same layout as backgroundStrip, built from the window map.
     */
    private static int[] windowStrip;
    /**
     * Tile row currently held in backgroundStrip; -1 forces the next rendered line to rebuild it.
     */
    private static int bgLastRow;
    /**
     * Tile row currently held in windowStrip, with the same -1 rule.
     */
    private static int windowLastRow;
    /**
     * The 65351 value that currentPalette was last built from; it starts at 0.
     */
    private static int lastPalette;
    /**
     * True for tiles whose tileCache pixels are out of date. writeMemory sets it when a tile byte
     * changes, decodeTile when the palette changed, and loadSlot for all tiles.
     */
    private static boolean[] tileDirty;
    /**
     * The 65351 value each tile was last checked against in decodeTile.
     */
    private static byte[] tilePalette;
    /**
     * Set by run when it enters the instruction loop, and cleared by pause and at the end of run.
     * It is volatile because stop spins on it from another thread; onKeyReleased also checks it.
     */
    private static volatile boolean emulating;
    /**
     * Cleared only by stop; both loops in run end when it is false.
     */
    private static boolean keepRunning;
    /**
     * Set at the end of initEmulator; until then onKeyPressed returns at once.
     */
    private static boolean initialized;
    /**
     * Handshake flag: saveToSlot sets it false and sleeps until the CPU thread has packed its
     * registers into saveStateBuffer and set it true again.
     */
    private static boolean stateWritten;
    /**
     * Handshake flag for loading: false asks the paused CPU thread to unpack saveStateBuffer into
     * its registers.
     */
    private static boolean stateRead;
    /**
     * Canvas that supplies the Graphics object and receives frame presentation, flushes and
     * closeMenu.
     */
    private static EmulatorCanvas host;
    private Graphics graphics;
    /**
     * Added to an address in 16384..32767 to index romData. It equals (bank - 1) * 16384, so bank
     * 3 gives 32768 and address 16384 reads romData[49152], the first byte of bank 3; banks 0 and
     * 1 both give 0.
     */
    private static int romBankOffset;
    /**
     * Bank number from the last selection; while bankingMode is true, bits 5 and 6 can be replaced
     * through the second register.
     */
    private static int romBank;
    /**
     * Number of whole 16 KB banks in romData. A selection that is not below it changes romBank but
     * keeps the previous romBankOffset.
     */
    private static int romBankCount;
    /**
     * True at start. While true, writes to 16384..24575 supply bits 5 and 6 of romBank; writing a
     * value with bit 0 set to 24576..32767 turns it off.
     */
    private static boolean bankingMode;
    /**
     * Pressed keys as set bits in the low four bits. writeMemory merges one or both key sets into
     * 65280 inverted, so a pressed key reads as 0.
     */
    private static int directionKeys;
    /**
     * Second key set. It is merged when bit 4 of the value written to 65280 is 0, while
     * directionKeys is merged when bit 5 is 0.
     */
    private static int buttonKeys;
    /**
     * Only the zero, carry and subtract flags exist, held as booleans. They are packed into bit
     * values 128, 64 and 16 only when A and the flags are pushed, and when the state is saved.
     */
    private static boolean flagZero;
    private static boolean flagCarry;
    private static boolean flagSubtract;
    /**
     * Master enable tested at the 21 event. Dispatching an interrupt clears it, so handlers are
     * not entered again until it is set.
     */
    private static boolean interruptsEnabled;
    /**
     * True while the CPU repeats a halt opcode; dispatch moves pcOffset past that opcode.
     */
    private static boolean halted;
    /**
     * 16-bit stack address. Pushes mask it to 0..65535 after decrementing; pops index memory with
     * it directly.
     */
    private static int stackPointer;
    /**
     * Machine cycles counted since the current line began; each line starts at 6 and ends once the
     * count reaches 114.
     */
    private static int cycleCount;
    /**
     * Cycle count at which the next line event fires. At 21 the status mode bits are set and
     * interrupts checked, at 64 the mode returns to 0, and at 114 the line ends.
     */
    private static int nextEvent;
    /**
     * Eight-bit registers held in ints in 0..255. Each opcode computes in int range and wraps back
     * explicitly, which lets carry be read from the unwrapped value.
     */
    private static int regA;
    private static int regB;
    private static int regC;
    private static int regD;
    private static int regE;
    private static int regH;
    private static int regL;

    // Binds the emulator to the host canvas and takes its Graphics.
    public GameBoyEmulator(EmulatorCanvas host) {
        GameBoyEmulator.host = host;
        // Both handshake flags start true, meaning no save or load request is pending; the CPU
        // thread acts only after the menu thread sets one of them to false.
        stateRead = true;
        stateWritten = true;
        // Stays false until initEmulator finishes inside run, so keys pressed while the ROM is
        // still loading are ignored.
        initialized = false;
        // Sized for the state record that saveToSlot writes and loadSlot reads back; run fills or
        // reads it only while paused.
        saveStateBuffer = new byte[32];
        // One Graphics object is taken here and reused for every frame and menu drawing, so the
        // clip set in initEmulator applies to all later drawing.
        graphics = host.getGraphics();
    }

    // Drops all buffers so they can be garbage collected.
    public void release() {
        // The CPU loop reads memory on every instruction, so calling this while run is still
        // executing instructions would make that thread fail on the null arrays.
        memory = null;
        romData = null;
        saveStateBuffer = null;
        clearBuffers();
    }

    // Resumes the emulator
    public void resume() {
        // The CPU thread spins in its idle loop while running is false and re-enters the
        // instruction loop on its next check after this.
        running = true;
    }

    // Pauses the emulator
    public void pause() {
        running = false;
        emulating = false;
    }

    // Terminates the emulator and waits until the CPU loop has left
    public void stop() {
        running = false;
        keepRunning = false;
        while (emulating);
    }

    /**
     * Sets the registers that are read before the program writes them. 63 in 65280 has bits 4 and
     * 5 set, so no key set is selected, and its low nibble reports no key. -111 in 65344 (145
     * unsigned) sets bit 7, which the render and frame code treat as LCD on, bit 4 (unsigned tile
     * numbers) and bit 0 (background on). -4 in 65351 maps color 0 to white and 1 to 3 to black in
     * decodeTile, and -1 maps all four sprite colors to black.
     */
    private void initIoRegisters() {
        memory[65280] = 63;
        memory[65344] = -111;
        memory[65351] = -4;
        memory[65353] = -1;
        memory[65352] = -1;
    }

    // Reads a little-endian 32 bit integer from the ROM buffer
    private int readInt(int address) {
        // Little-endian: the bytes 16, 39, 0, 0 give 16 + 39 * 256 = 10000. It reads the table
        // entries of the packed image.
        return (romData[address] & 255) + (romData[address + 1] & 255) * 256
                + (romData[address + 2] & 255) * 65536
                + (romData[address + 3] & 255) * 16777216;
    }

    // Aborts if a ROM part is not within 10 bytes of the expected size,
    // which points to a corrupt JAR.
    private void verifyLength(int length) {
        // With partSize 1000, lengths 990 through 1010 pass, and any other length calls
        // MGBMIDlet.abort.
        if (length < MGBMIDlet.partSize - 10 || length > MGBMIDlet.partSize + 10) {
            MGBMIDlet.abort();
        }
    }

    // Keeps reading until the requested number of bytes has arrived in romData,
    // since a single read may return fewer bytes.
    private void readFully(DataInputStream stream, int offset, int length) {
        // count advances by whatever each read returned, and each call asks only for the
        // remainder, writing at offset + count. An IOException leaves count unchanged, and the
        // read is tried again.
        int count = 0;
        while (count < length) {
            try {
                count += stream.read(romData, offset + count, length - count);
            } catch (IOException e) {
            }
        }
    }

    // Loads the ROM from the resource parts "/0" to "/9" and expands its
    // run-length encoded fill areas
    private void loadRom() {
        // entryCount is the number of fill areas in the table, and romSize is the size of the
        // expanded image; both come from part 0.
        byte[] header = new byte[19];
        int entryCount = 0;
        int romSize = 0;
        int totalLength = 0;
        int writeOffset = 0;
        try {
            // Check all part lengths to detect a corrupt JAR
            for (int i = 0; i < 10; i++) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + i));
                // The length is taken from available() before any byte is read. totalLength, the
                // sum of all ten lengths, later fixes where the packed data starts in romData.
                int length = stream.available();
                stream.close();
                verifyLength(length);
                totalLength += length;
            }
            // Parts are read in order 0 to 9 and appended one after another, so the packed data is
            // contiguous; each finished part advances the progress bar.
            for (int j = 0; j < 10; j++) {
                if (j == 0) {
                    // The first part starts with the header
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + j));
                    int bufferLength = stream.available();
                    // Part 0 begins with a 19-byte block, two single bytes, four integers and one
                    // more byte, which are skipped as header here.
                    stream.read(header, 0, 19);
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    entryCount = MGBMIDlet.readInt(stream);
                    romSize = MGBMIDlet.readInt(stream);
                    // Two more header fields are read but not used
                    MGBMIDlet.readInt(stream);
                    MGBMIDlet.readInt(stream);
                    stream.readByte();
                    // romData gets its final expanded size now, and the packed payload is read
                    // into its tail.
                    romData = new byte[romSize];
                    // partCount serves only as the progress bar's denominator, one step per part.
                    partCount = 10;
                    // Packed data is read to the end of the buffer and
                    // expanded in place afterwards
                    int index = romSize - totalLength + 38;
                    // Only the bytes after the 38-byte header are payload.
                    bufferLength -= 38;
                    readFully(stream, index, bufferLength);
                    // writeOffset is where the next part's bytes go; after the last part it
                    // reaches romSize when the lengths add up.
                    writeOffset = index + bufferLength;
                    stream.close();
                } else {
                    // Append the remaining parts
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + j));
                    int bufferLength = stream.available();
                    // Later parts have no header, so all of their bytes are payload.
                    readFully(stream, writeOffset, bufferLength);
                    writeOffset += bufferLength;
                    stream.close();
                }
                drawProgress(j);
            }
            // A final call with partCount draws the bar at full width.
            drawProgress(partCount);

            // index = romSize - (totalLength - 38), so the payload ends exactly at romSize. E.g.
            // romSize 131072 and totalLength 60038 give index 71072, and the 60000 payload bytes
            // fill 71072..131071.
            int index = romSize - totalLength + 38;
            // The fill table sits at the start of the payload. Each entry has a 4-byte start, a
            // 4-byte length and one fill byte, nine bytes in all.
            int[] startAddresses = new int[entryCount];
            int[] lengths = new int[entryCount];
            byte[] fillBytes = new byte[entryCount];
            // Read the table of fill areas
            for (int i = 0; i < entryCount; i++) {
                startAddresses[i] = readInt(index);
                index += 4;
                lengths[i] = readInt(index);
                // A zero-length entry is treated as a corrupt image, and loading stops.
                if (lengths[i] == 0) {
                    MGBMIDlet.abort();
                    return;
                }
                index += 4;
                fillBytes[i] = romData[index++];
            }
            // Move the literal data to its place, skipping the fill areas
            int lastAddress = 0;
            for (int i = 0; i < entryCount; i++) {
                while (lastAddress < startAddresses[i])
                    romData[lastAddress++] = romData[index++];
                // Each fill area is skipped here and filled below. E.g. entries (4, 3) and (10, 2)
                // take literals into 0..3, 7..9 and 12 onward.
                lastAddress += lengths[i];
            }
            // The literals after the last fill area run up to romSize.
            while (lastAddress < romSize) {
                romData[lastAddress++] = romData[index++];
            }
            // Write the fill areas
            for (int i = 0; i < entryCount; i++) {
                for (int l = startAddresses[i]; l < startAddresses[i] + lengths[i];) {
                    romData[l++] = fillBytes[i];
                }
            }
        } catch (Exception e) {
            MGBMIDlet.abort();
            return;
        }
        // memory takes the first 32768 bytes, banks 0 and 1; the rest of the address space starts
        // as zeros.
        memory = new byte[65536];
        System.arraycopy(romData, 0, memory, 0, 32768);
    }

    /**
     * Stores three records under gameTitle plus the slot index: 1 is the play time, 2 is memory
     * 32768..65535 and 3 is the 32-byte CPU state. It returns the time as text for the slot list.
     * It waits on the CPU thread, so it is meant for the paused menu.
     */
    private String saveToSlot(int index) {
        byte[] timeData = new byte[3];
        // Example: savedPlayTime 3000 and elapsedMillis 725000 give 3725 s, stored as 5 seconds, 2
        // minutes and 1 hour.
        long time = savedPlayTime + elapsedMillis / 1000L;
        timeData[0] = (byte) (time % 60L);
        timeData[1] = (byte) (time / 60L % 60L);
        timeData[2] = (byte) (time / 3600L);
        SaveStore.save(gameTitle + index, 1, timeData, 0, 3);
        // Let the CPU thread pack its state into saveStateBuffer
        stateWritten = false;
        while (!stateWritten) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }

        // Only the upper half of memory is stored, because the lower half is the ROM copy made by
        // loadRom. Saving it after the handshake keeps registers and memory from the same paused
        // moment.
        SaveStore.save(gameTitle + index, 2, memory, 32768, 32768);
        SaveStore.save(gameTitle + index, 3, saveStateBuffer, 0, 32);
        // Hours are masked to print 0..255, since the byte is signed; minutes and seconds stay
        // below 60 and print unpadded, e.g. "1 : 2 : 5".
        return (timeData[2] & 255) + " : " + timeData[1] + " : " + timeData[0];
    }

    /**
     * Returns "" when the slot has no time record, the time text when timeOnly is set, and null
     * after a full restore.
     */
    private String loadSlot(int index, boolean timeOnly) {
        byte[] timeData = new byte[3];
        // The "" literal is what drawSaveSlots compares by reference to spot an empty slot.
        if (!SaveStore.load(gameTitle + index, 1, timeData, 0)) {
            return "";
        } else if (timeOnly) {
            return (timeData[2] & 255) + " : " + timeData[1] + " : " + timeData[0];
        }
        // The state record is read before the request is raised, because the CPU thread unpacks
        // saveStateBuffer as soon as stateRead turns false.
        SaveStore.load(gameTitle + index, 3, saveStateBuffer, 0);
        // Let the CPU thread unpack its state from saveStateBuffer
        stateRead = false;
        while (!stateRead) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        // The upper half of memory is restored only after the CPU thread has finished unpacking,
        // while it still waits in its idle loop.
        SaveStore.load(gameTitle + index, 2, memory, 32768);
        // Tile data was replaced without writeMemory, so all 384 cached tiles are marked for
        // decoding again.
        for (int i = 0; i < 384; i++) {
            tileDirty[i] = true;
        }
        // The stored 1, 2, 5 give 3600 + 120 + 5 = 3725 seconds.
        savedPlayTime = (timeData[2] & 255) * 3600 + timeData[1] * 60 + timeData[0];
        // The play period restarts now; the next menu opening measures elapsedMillis from here.
        lastTimeMillis = System.currentTimeMillis();
        return null;
    }

    /**
     * Runs on the CPU thread before the first instruction. The order matters: drawLogo loads the
     * images that showTitle and the menu use, loadRom creates memory, and the two calls after
     * allocateBuffers write to and read from memory.
     */
    private void initEmulator() {
        // (176 - 160) / 2 = 8 centres the 160-pixel picture.
        screenX = (176 - 160) / 2;
        drawLogo();
        loadRom();
        allocateBuffers();
        initIoRegisters();
        // Reads the title from memory 308..323, so it must follow loadRom.
        showTitle();
        // Set only after everything above exists, so key presses cannot reach null arrays.
        initialized = true;
        emulating = true;
        keepRunning = true;
        running = true;
        lastTimeMillis = System.currentTimeMillis();
        // Three entries, one per save slot; they stay null until the menu first opens and resets
        // them to "".
        saveSlots = new String[3];
        // Later drawing is limited to the 160-pixel column from y 20, which covers the game
        // picture and the status band below it.
        graphics.setClip(screenX, 20, 160, 200);
    }

    /**
     * Applies a program write to the address space. Plain RAM areas are stored, tile bytes also
     * mark their tile dirty, I/O registers get their side effects, and writes to 8192..32767 drive
     * bank selection instead of changing ROM. Writes below 8192 have no effect here.
     */
    private static void writeMemory(int address, byte data) {
        // 38912..65279 (tile maps, cartridge RAM, work RAM and sprite table) and 65392 upward are
        // stored unchanged.
        if ((address >= 38912 && address < 65280) || address >= 65392) {
            memory[address] = data;
        } else if (address >= 32768 && address < 38912) {
            // Tile data: mark the tile for decoding again
            if (memory[address] != data) {
                memory[address] = data;
                // The shift applies to the difference, since minus binds tighter than >>>; address
                // 32800 marks tile 2.
                tileDirty[address - 32768 >>> 4] = true;
            }
        } else if (address >= 65280) {
            // Registers 65280..65391 whose writes have side effects; any other register is stored
            // as written.
            switch (address) {
            case 65280: {
                // Key select. Bits 4 and 5 of the written value pick the key sets, and OR-ing 0xcf
                // sets bits 0 to 3 and 6 to 7, so XOR clears the pressed keys. E.g. writing 32
                // gives 239, and with buttonKeys 1 this stores 238, where bit 0 reads 0 for the
                // pressed key.
                data |= 0xcf;
                int i = 0;
                if ((data & 0x10) == 0) {
                    i |= buttonKeys;
                }
                if ((data & 0x20) == 0) {
                    i |= directionKeys;
                }
                memory[65280] = (byte) (i ^ data);
                break;
            }
            // A written value with bit 0 set raises bit 3 of 65295 and leaves 255 in 65281 at
            // once; otherwise 65281 becomes 0.
            case 65282:
                if ((data & 1) > 0) {
                    memory[65295] |= 8;
                    memory[65281] = (byte) 255;
                } else {
                    memory[65281] = 0;
                }
                break;
            // Any write to 65284 or 65348 stores 0, whatever the value.
            case 65284:
            case 65348:
                memory[address] = 0;
                break;
            // Copies 160 bytes from page data * 256 into the sprite table at 65024; e.g. 193
            // copies 49408..49567 to 65024..65183.
            case 65350: {
                // OAM DMA
                int source = (data & 255) << 8;
                // Source pages in the bank region come from romData at the current bank, like any
                // other read there.
                if (source >= 16384 && source < 32768) {
                    System.arraycopy(romData, source + romBankOffset, memory, 65024, 160);
                } else {
                    System.arraycopy(memory, source, memory, 65024, 160);
                }
                break;
            }
            default:
                memory[address] = data;
                break;
            }
        } else if (address >= 8192 && address < 32768) {
            if (address < 16384) {
                // ROM bank select
                romBank = data & 127;
                if (romBankCount > romBank) {
                    // Bank 0 and bank 1 both map to offset 0, so 16384..32767 then reads bank 1.
                    romBankOffset = romBank <= 1 ? 0 : (romBank - 1) * 16384;
                }
            } else if (address >= 24576) {
                // Writing an odd value to 24576..32767 stops the upper-bit writes below; an even
                // value enables them.
                bankingMode = (data & 1) == 0;
            } else if (bankingMode) {
                // Replaces bits 5 and 6 of the bank; e.g. romBank 5 with data 1 gives 5 + 32 = 37.
                romBank = (romBank & 31) + ((data & 3) << 5);
                if (romBankCount > romBank) {
                    romBankOffset = romBank <= 1 ? 0 : (romBank - 1) * 16384;
                }
            }
        }
    }

    /**
     * Sets bank and key state before the first instruction; romBankCount needs romData from
     * loadRom.
     */
    private void resetState() {
        bankingMode = true;
        // Whole 16 KB banks only: a 262144-byte image gives 16.
        romBankCount = romData.length / 16384;
        directionKeys = 0;
        buttonKeys = 0;
        romBank = 0;
        romBankOffset = 0;
    }

    // CPU loop. m is the array the program counter currently points into:
    // either memory or romData for the switchable ROM bank.
    public void run() {
        // Loading, the loading screen and all setup run on the thread that calls run, before the
        // first instruction.
        initEmulator();
        resetState();

        int scratch;
        int value;
        int target;
        int tima;
        // Execution starts at address 256 in memory; pcOffset indexes m, so it equals the address
        // only while m is memory.
        int pcOffset = 256;
        byte[] m = memory;
        // Indexed by the low two bits of 65287: 0 gives one timer tick per 256 cycles, 1 per 4, 2
        // per 16 and 3 per 64.
        final int[] timerShifts = { 8, 2, 4, 6 };
        // Copies of the two sprite palette registers as last applied; starting at 0, the initial
        // -1 values rebuild both tables at the first shown frame.
        byte lastObp1 = 0;
        byte lastObp0 = 0;
        // Leftover cycles not yet turned into divider or timer ticks, carried from line to line.
        int oldDivCycle = 0;
        int oldTimerCycle = 0;
        cycleCount = 0;
        int currentLine = 0;
        nextEvent = 21;
        // frameCounter counts frames for frame skipping. Starting at 1 means the first frame is not
        // rendered.
        int frameCounter = 1;
        halted = false;
        interruptsEnabled = false;
        int inVBlank = 0;
        flagZero = true;
        flagSubtract = false;
        flagCarry = false;
        // Register values at the start: BC is 19, DE 216 and HL 1 * 256 + 77 = 333.
        regA = 1;
        regC = 19;
        regB = 0;
        regE = 216;
        regD = 0;
        regL = 77;
        regH = 1;
        stackPointer = 65534;
        while (keepRunning) {
            // Idle loop while paused. It spins without sleeping, serves at most one save and one
            // load request per pass, and returns from run once keepRunning is cleared.
            while (!running) {
                if (!keepRunning) {
                    return;
                }
                if (!stateWritten) {
                    // Pack the CPU state into the save buffer
                    saveStateBuffer[0] = (byte) regA;
                    // Flag byte layout: 128 zero, 64 subtract, 16 carry, 8 interruptsEnabled, 4
                    // halted, 2 inVBlank, 1 bankingMode. Bytes 23–31 are unused.
                    saveStateBuffer[1] = (byte) ((flagZero ? 128 : 0) + (flagSubtract ? 64 : 0)
                            + (flagCarry ? 16 : 0) + (interruptsEnabled ? 8 : 0) + (halted ? 4 : 0)
                            + (inVBlank != 0 ? 2 : 0) + (bankingMode ? 1 : 0));
                    saveStateBuffer[2] = (byte) regB;
                    saveStateBuffer[3] = (byte) regC;
                    saveStateBuffer[4] = (byte) regD;
                    saveStateBuffer[5] = (byte) regE;
                    saveStateBuffer[6] = (byte) regH;
                    saveStateBuffer[7] = (byte) regL;
                    // In the bank region pcOffset indexes romData, so the offset is removed to
                    // store a 16-bit address: pcOffset 49200 with offset 32768 saves 16432.
                    target = m == memory ? pcOffset : pcOffset - romBankOffset;
                    saveStateBuffer[8] = (byte) (target & 255);
                    saveStateBuffer[9] = (byte) (target >>> 8);
                    saveStateBuffer[10] = (byte) (stackPointer & 255);
                    saveStateBuffer[11] = (byte) (stackPointer >>> 8);
                    // Each counter stored as a single byte here is below 256 at the moment the
                    // loop pauses: currentLine is under 154 and nextEvent is 21, 64 or 114.
                    saveStateBuffer[12] = (byte) (cycleCount & 255);
                    saveStateBuffer[13] = (byte) frameCounter;
                    // The bank offset is a multiple of 16384, so it is stored in 4096 units across
                    // two bytes. The largest, 2064384 for bank 127, gives 248 and 1, and restores
                    // as 248 << 12 plus 1 << 20.
                    saveStateBuffer[14] = (byte) (romBankOffset >>> 12 & 255);
                    saveStateBuffer[15] = (byte) (romBankOffset >>> 20);
                    // The timer remainder is below 256 and the divider remainder below 64, so one
                    // byte holds each.
                    saveStateBuffer[16] = (byte) oldTimerCycle;
                    saveStateBuffer[17] = (byte) oldDivCycle;
                    saveStateBuffer[18] = (byte) currentLine;
                    saveStateBuffer[19] = (byte) romBank;
                    saveStateBuffer[20] = (byte) nextEvent;
                    saveStateBuffer[21] = (byte) directionKeys;
                    saveStateBuffer[22] = (byte) buttonKeys;
                    stateWritten = true;
                }
                if (!stateRead) {
                    // Unpack the CPU state from the save buffer
                    regA = saveStateBuffer[0] & 255;
                    // value takes the flag byte. It is sign-extended, so bit 7, the zero
                    // flag, shows up as a negative value.
                    value = saveStateBuffer[1];
                    flagZero = value < 0;
                    flagSubtract = (value & 64) > 0;
                    flagCarry = (value & 16) > 0;
                    interruptsEnabled = (value & 8) > 0;
                    halted = (value & 4) > 0;
                    inVBlank = (value & 2) > 0 ? 1 : 0;
                    bankingMode = (value & 1) > 0;
                    regB = saveStateBuffer[2] & 255;
                    regC = saveStateBuffer[3] & 255;
                    regD = saveStateBuffer[4] & 255;
                    regE = saveStateBuffer[5] & 255;
                    regH = saveStateBuffer[6] & 255;
                    regL = saveStateBuffer[7] & 255;
                    target = (saveStateBuffer[8] & 255) + ((saveStateBuffer[9] & 255) << 8);
                    stackPointer = (saveStateBuffer[10] & 255) + ((saveStateBuffer[11] & 255) << 8);
                    cycleCount = saveStateBuffer[12] & 255;
                    frameCounter = saveStateBuffer[13] & 255;
                    romBankOffset = ((saveStateBuffer[14] & 255) << 12) + ((saveStateBuffer[15] & 255) << 20);
                    oldTimerCycle = saveStateBuffer[16] & 255;
                    oldDivCycle = saveStateBuffer[17] & 255;
                    currentLine = saveStateBuffer[18] & 255;
                    romBank = saveStateBuffer[19] & 255;
                    nextEvent = saveStateBuffer[20] & 255;
                    directionKeys = saveStateBuffer[21] & 255;
                    buttonKeys = saveStateBuffer[22] & 255;
                    // The restored 16-bit address is mapped back to an array and index with the
                    // restored offset, by the same rule as any jump.
                    if (target >= 16384 && target < 32768) {
                        m = romData;
                        pcOffset = target + romBankOffset;
                    } else {
                        m = memory;
                        pcOffset = target;
                    }
                    // lastPalette 0 makes decodeTile rebuild currentPalette and redecode tiles
                    // unless 65351 is 0; the sprite copies at 0 force both sprite tables to be
                    // rebuilt at the next shown frame.
                    lastPalette = 0;
                    lastObp1 = 0;
                    lastObp0 = 0;
                    stateRead = true;
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Marks the CPU as executing, which stop waits on and onKeyReleased requires.
            emulating = true;
            while (true) {
                // m is a byte array, so opcodes 128 to 255 arrive as -128 to -1.
                switch (m[pcOffset++]) {
                // Opcode 127 copies A to itself, so only the cycle is counted; 64, 73, 82, 91, 100
                // and 109 do the same for the other registers.
                case 127:
                    cycleCount++;
                    break;
                // Adds B to A. Carry comes from the unwrapped sum: A = 200 and B = 100 give 300,
                // so carry is set and A becomes 44; subtract is cleared.
                case -128:
                    regA += regB;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Cases -127 to -123 repeat the addition for C, D, E, H and L.
                case -127:
                    regA += regC;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -126:
                    regA += regD;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -125:
                    regA += regE;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -124:
                    regA += regH;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -123:
                    regA += regL;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // The operand is the byte at address HL. Addresses 16384..32767 are read from
                // romData at romBankOffset + HL and all others from memory; this read rule recurs
                // in every HL and absolute-address load, and the access costs one extra cycle.
                case -122:
                    target = regL + (regH << 8);
                    regA += (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // A plus A: A = 128 gives 256, so carry and zero are both set and A becomes 0.
                case -121:
                    regA += regA;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Add with carry: the old carry counts as 1. A = 255 and B = 0 with carry set give
                // 256, which leaves A = 0 with both carry and zero set.
                case -120:
                    regA += regB + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -119:
                    regA += regC + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -118:
                    regA += regD + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -117:
                    regA += regE + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -116:
                    regA += regH + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -115:
                    regA += regL + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -114:
                    target = regL + (regH << 8);
                    regA += ((target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255)
                            + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // A plus A plus carry: A = 129 with carry set gives 259, so A = 3 and carry is
                // set.
                case -113:
                    regA += regA + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Subtraction borrows when the int result goes negative: A = 5 and B = 7 give -2,
                // so carry is set, zero is cleared and A becomes 254.
                case -112:
                    regA -= regB;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -111:
                    regA -= regC;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -110:
                    regA -= regD;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -109:
                    regA -= regE;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -108:
                    regA -= regH;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -107:
                    regA -= regL;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                // Subtracts the byte at HL, read by the bank rule.
                case -106:
                    target = regL + (regH << 8);
                    regA -= (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                // A minus A is always 0 with no borrow, so A and the flags are set directly.
                case -105:
                    regA = 0;
                    flagCarry = false;
                    flagZero = true;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                // Subtract with borrow: B plus the old carry is taken from A. A = 0 and B = 0 with
                // carry set give -1, so carry is set and A becomes 255; zero is then set from the
                // final A.
                case -104:
                    regA -= regB + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -103:
                    regA -= regC + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -102:
                    regA -= regD + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -101:
                    regA -= regE + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -100:
                    regA -= regH + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -99:
                    regA -= regL + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -98:
                    target = regL + (regH << 8);
                    regA -= ((target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255)
                            + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                // A minus A minus carry is 255 when carry was set and 0 otherwise; carry keeps its
                // old value, which matches the borrow in both outcomes.
                case -97:
                    if (flagCarry) {
                        regA = 255;
                        flagZero = false;
                    } else {
                        regA = 0;
                        flagZero = true;
                    }
                    flagSubtract = true;
                    cycleCount++;
                    break;
                // AND, XOR and OR clear carry and subtract and set zero from the result; both
                // operands are already in 0..255, so no wrapping is needed.
                case -96:
                    regA &= regB;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -95:
                    regA &= regC;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -94:
                    regA &= regD;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -93:
                    regA &= regE;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -92:
                    regA &= regH;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -91:
                    regA &= regL;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -90:
                    target = regL + (regH << 8);
                    regA &= (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // A AND A leaves A unchanged, so only the flags follow it.
                case -89:
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // XOR with B; cases -87 to -83 do the same with C, D, E, H and L.
                case -88:
                    regA ^= regB;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -87:
                    regA ^= regC;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -86:
                    regA ^= regD;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -85:
                    regA ^= regE;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -84:
                    regA ^= regH;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -83:
                    regA ^= regL;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -82:
                    target = regL + (regH << 8);
                    regA ^= (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // A XOR A is always 0, so A and the flags are set directly.
                case -81:
                    regA = 0;
                    flagZero = true;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // OR with B; the following cases use C, D, E, H and L.
                case -80:
                    regA |= regB;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -79:
                    regA |= regC;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -78:
                    regA |= regD;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -77:
                    regA |= regE;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -76:
                    regA |= regH;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -75:
                    regA |= regL;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case -74:
                    target = regL + (regH << 8);
                    regA |= (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // A OR A leaves A unchanged; zero then tells whether A is 0.
                case -73:
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Compare sets flags as A minus B would, without storing the result. Zero is set
                // when they are equal and carry when A is smaller; A = 5 and B = 7 set carry and
                // clear zero.
                case -72:
                    flagZero = regA == regB;
                    flagCarry = regA < regB;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -71:
                    flagZero = regA == regC;
                    flagCarry = regA < regC;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -70:
                    flagZero = regA == regD;
                    flagCarry = regA < regD;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -69:
                    flagZero = regA == regE;
                    flagCarry = regA < regE;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -68:
                    flagZero = regA == regH;
                    flagCarry = regA < regH;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case -67:
                    flagZero = regA == regL;
                    flagCarry = regA < regL;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                // Compares A with the byte at HL, read by the bank rule, leaving A unchanged.
                case -66:
                    target = regL + (regH << 8);
                    value = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    flagZero = regA == value;
                    flagCarry = regA < value;
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                // Comparing A with itself is always equal with no borrow.
                case -65:
                    flagZero = true;
                    flagCarry = false;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                // Return when zero is clear. The address is popped low byte first straight from
                // memory; if it lies in 16384..32767, execution switches to romData at that
                // address plus romBankOffset. Taken costs 5 cycles, not taken 2.
                case -64:
                    if (!flagZero) {
                        target = (memory[stackPointer++] & 255)
                                + ((memory[stackPointer++] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 5;
                    } else {
                        cycleCount += 2;
                    }
                    break;
                // Pops C then B, each byte read by the bank rule; the stack pointer advances by
                // two.
                case -63:
                    regC = (stackPointer >= 16384 && stackPointer < 32768 ? romData[romBankOffset
                            + stackPointer++]
                            : memory[stackPointer++]) & 255;
                    regB = (stackPointer >= 16384 && stackPointer < 32768 ? romData[romBankOffset
                            + stackPointer++]
                            : memory[stackPointer++]) & 255;
                    cycleCount += 3;
                    break;
                // Jump when zero is clear. The 16-bit operand is read from m at pcOffset, low byte
                // first; when not taken, pcOffset steps over the two operand bytes.
                case -62:
                    if (!flagZero) {
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 4;
                    } else {
                        pcOffset += 2;
                        cycleCount += 3;
                    }
                    break;
                // Unconditional jump. Every jump target becomes an array and index the same way:
                // addresses in the bank region index romData, all others memory.
                case -61:
                    target = (m[pcOffset] & 255)
                            + ((m[pcOffset + 1] & 255) << 8);
                    if (target >= 16384 && target < 32768) {
                        m = romData;
                        pcOffset = target + romBankOffset;
                    } else {
                        m = memory;
                        pcOffset = target;
                    }
                    cycleCount += 4;
                    break;
                // Call when zero is clear. value is the return address just past the two operand
                // bytes, turned back into a 16-bit address by subtracting romBankOffset when
                // executing from romData; it is pushed high byte above low byte before the jump.
                case -60:
                    if (!flagZero) {
                        value = (m == memory ? pcOffset : pcOffset - romBankOffset) + 2;
                        stackPointer -= 2;
                        stackPointer &= 65535;
                        memory[stackPointer] = (byte) (value & 255);
                        memory[stackPointer + 1] = (byte) (value >>> 8);
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 6;
                    } else {
                        cycleCount += 3;
                        pcOffset += 2;
                    }
                    break;
                // C goes to the lower address and B above it, matching the pop order; the mask
                // wraps the stack pointer below 0.
                case -59:
                    stackPointer -= 2;
                    stackPointer &= 65535;
                    memory[stackPointer] = (byte) regC;
                    memory[stackPointer + 1] = (byte) regB;
                    cycleCount += 4;
                    break;
                case -58:
                    regA += m[pcOffset++] & 255;
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // Restart: pcOffset already points past this one-byte opcode, so that address is
                // pushed, high byte at SP - 1 and low byte at SP - 2, and execution continues in
                // memory at 0. The other seven restart opcodes differ only in their target: 8, 16,
                // 24, 32, 40, 48 or 56.
                case -57:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 0;
                    cycleCount += 4;
                    break;
                // Return when zero is set, with the same pop and array choice as above.
                case -56:
                    if (flagZero) {
                        target = (memory[stackPointer++] & 255)
                                + ((memory[stackPointer++] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 5;
                    } else {
                        cycleCount += 2;
                    }
                    break;
                // Unconditional return, 4 cycles.
                case -55:
                    target = (memory[stackPointer++] & 255)
                            + ((memory[stackPointer++] & 255) << 8);
                    if (target >= 16384 && target < 32768) {
                        m = romData;
                        pcOffset = target + romBankOffset;
                    } else {
                        m = memory;
                        pcOffset = target;
                    }
                    cycleCount += 4;
                    break;
                case -54:
                    if (flagZero) {
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 4;
                    } else {
                        pcOffset += 2;
                        cycleCount += 3;
                    }
                    break;
                // Prefix: the next byte selects a rotate, shift, swap or bit operation in
                // executeCb. Three cycles are charged here, and executeCb adds more for its memory
                // forms.
                case -53:
                    cycleCount += 3;
                    executeCb(m[pcOffset++]);
                    break;
                case -52:
                    if (flagZero) {
                        value = (m == memory ? pcOffset : pcOffset - romBankOffset) + 2;
                        stackPointer -= 2;
                        stackPointer &= 65535;
                        memory[stackPointer] = (byte) (value & 255);
                        memory[stackPointer + 1] = (byte) (value >>> 8);
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 6;
                    } else {
                        cycleCount += 3;
                        pcOffset += 2;
                    }
                    break;
                // Call. E.g. executing from bank 3 (offset 32768) at pcOffset 49200, the operand
                // sits at address 16432, so 16434 is pushed; a later return maps it back to
                // romData index 49202.
                case -51:
                    value = (m == memory ? pcOffset : pcOffset - romBankOffset) + 2;
                    stackPointer -= 2;
                    stackPointer &= 65535;
                    memory[stackPointer] = (byte) (value & 255);
                    memory[stackPointer + 1] = (byte) (value >>> 8);
                    target = (m[pcOffset] & 255)
                            + ((m[pcOffset + 1] & 255) << 8);
                    if (target >= 16384 && target < 32768) {
                        m = romData;
                        pcOffset = target + romBankOffset;
                    } else {
                        m = memory;
                        pcOffset = target;
                    }
                    cycleCount += 6;
                    break;
                // Adds the immediate byte plus carry to A.
                case -50:
                    regA += (m[pcOffset++] & 255) + (flagCarry ? 1 : 0);
                    if (regA >= 256) {
                        flagCarry = true;
                        regA -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case -49:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 8;
                    cycleCount += 4;
                    break;
                // Return when carry is clear.
                case -48:
                    if (!flagCarry) {
                        target = (memory[stackPointer++] & 255)
                                + ((memory[stackPointer++] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 5;
                    } else {
                        cycleCount += 2;
                    }
                    break;
                // Pops E then D by the bank rule.
                case -47:
                    regE = (stackPointer >= 16384 && stackPointer < 32768 ? romData[romBankOffset
                            + stackPointer++]
                            : memory[stackPointer++]) & 255;
                    regD = (stackPointer >= 16384 && stackPointer < 32768 ? romData[romBankOffset
                            + stackPointer++]
                            : memory[stackPointer++]) & 255;
                    cycleCount += 3;
                    break;
                case -46:
                    if (!flagCarry) {
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 4;
                    } else {
                        pcOffset += 2;
                        cycleCount += 3;
                    }
                    break;
                // Call when carry is clear, with the same push and jump as the unconditional call.
                case -44:
                    if (!flagCarry) {
                        value = (m == memory ? pcOffset : pcOffset - romBankOffset) + 2;
                        stackPointer -= 2;
                        stackPointer &= 65535;
                        memory[stackPointer] = (byte) (value & 255);
                        memory[stackPointer + 1] = (byte) (value >>> 8);
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 6;
                    } else {
                        cycleCount += 3;
                        pcOffset += 2;
                    }
                    break;
                case -43:
                    stackPointer -= 2;
                    stackPointer &= 65535;
                    memory[stackPointer] = (byte) regE;
                    memory[stackPointer + 1] = (byte) regD;
                    cycleCount += 4;
                    break;
                // Subtracts the immediate byte, with the same borrow rule as the register forms.
                case -42:
                    regA -= m[pcOffset++] & 255;
                    if (regA < 0) {
                        flagCarry = true;
                        flagZero = false;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                case -41:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 16;
                    cycleCount += 4;
                    break;
                case -40:
                    // Return when carry is set.
                    if (flagCarry) {
                        target = (memory[stackPointer++] & 255)
                                + ((memory[stackPointer++] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 5;
                    } else {
                        cycleCount += 2;
                    }
                    break;
                case -39:
                    target = (memory[stackPointer++] & 255)
                            + ((memory[stackPointer++] & 255) << 8);
                    if (target >= 16384 && target < 32768) {
                        m = romData;
                        pcOffset = target + romBankOffset;
                    } else {
                        m = memory;
                        pcOffset = target;
                    }
                    // Same as the plain return, but it also sets interruptsEnabled so that further
                    // interrupts can be dispatched.
                    interruptsEnabled = true;
                    cycleCount += 4;
                    break;
                // Jump when carry is set.
                case -38:
                    if (flagCarry) {
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 4;
                    } else {
                        pcOffset += 2;
                        cycleCount += 3;
                    }
                    break;
                case -36:
                    if (flagCarry) {
                        value = (m == memory ? pcOffset : pcOffset - romBankOffset) + 2;
                        stackPointer -= 2;
                        stackPointer &= 65535;
                        memory[stackPointer] = (byte) (value & 255);
                        memory[stackPointer + 1] = (byte) (value >>> 8);
                        target = (m[pcOffset] & 255)
                                + ((m[pcOffset + 1] & 255) << 8);
                        if (target >= 16384 && target < 32768) {
                            m = romData;
                            pcOffset = target + romBankOffset;
                        } else {
                            m = memory;
                            pcOffset = target;
                        }
                        cycleCount += 6;
                    } else {
                        cycleCount += 3;
                        pcOffset += 2;
                    }
                    break;
                // Subtracts the immediate byte and the carry from A.
                case -34:
                    regA -= (m[pcOffset++] & 255) + (flagCarry ? 1 : 0);
                    if (regA < 0) {
                        flagCarry = true;
                        regA += 256;
                    } else {
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                case -33:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 24;
                    cycleCount += 4;
                    break;
                // Writes A to 65280 plus the immediate byte. From 65392 upward it stores directly;
                // below that it repeats writeMemory's I/O cases inline, and the next case does so
                // too, so a change to I/O write handling must be made in all three places.
                case -32:
                    if ((target = 65280 + (m[pcOffset++] & 255)) >= 65392) {
                        memory[target] = (byte) regA;
                    } else {
                        switch (target) {
                        case 65280:
                            // Key select, the same computation as in writeMemory.
                            scratch = regA | 207;
                            value = 0;
                            if ((scratch & 16) == 0) {
                                value |= buttonKeys;
                            }
                            if ((scratch & 32) == 0) {
                                value |= directionKeys;
                            }
                            memory[65280] = (byte) (value ^ scratch);
                            break;
                        case 65282:
                            if ((regA & 1) > 0) {
                                memory[65295] |= 8;
                                memory[65281] = -1;
                            } else {
                                memory[65281] = 0;
                            }
                            break;
                        case 65284:
                        case 65348:
                            memory[target] = 0;
                            break;
                        // Sprite copy from the page in A: A = 193 copies 49408..49567 into
                        // 65024..65183.
                        case 65350:
                            value = regA << 8;
                            if (value >= 16384 && value < 32768) {
                                System.arraycopy(romData, value + romBankOffset, memory, 65024, 160);
                            } else {
                                System.arraycopy(memory, value, memory, 65024, 160);
                            }
                            break;
                        default:
                            memory[target] = (byte) regA;
                            break;
                        }
                    }
                    cycleCount += 3;
                    break;
                // Pops L then H by the bank rule.
                case -31:
                    regL = (stackPointer >= 16384 && stackPointer < 32768 ? romData[romBankOffset
                            + stackPointer++]
                            : memory[stackPointer++]) & 255;
                    regH = (stackPointer >= 16384 && stackPointer < 32768 ? romData[romBankOffset
                            + stackPointer++]
                            : memory[stackPointer++]) & 255;
                    cycleCount += 3;
                    break;
                // Writes A to 65280 plus C, with the same I/O handling as the case above.
                case -30:
                    if ((target = 65280 + regC) >= 65392) {
                        memory[target] = (byte) regA;
                    } else {
                        switch (target) {
                        case 65280:
                            scratch = regA | 207;
                            value = 0;
                            if ((scratch & 16) == 0) {
                                value |= buttonKeys;
                            }
                            if ((scratch & 32) == 0) {
                                value |= directionKeys;
                            }
                            memory[65280] = (byte) (value ^ scratch);
                            break;
                        case 65282:
                            if ((regA & 1) > 0) {
                                memory[65295] |= 8;
                                memory[65281] = -1;
                            } else {
                                memory[65281] = 0;
                            }
                            break;
                        case 65284:
                        case 65348:
                            memory[target] = 0;
                            break;
                        case 65350:
                            value = regA << 8;
                            if (value >= 16384 && value < 32768) {
                                System.arraycopy(romData, value + romBankOffset, memory, 65024, 160);
                            } else {
                                System.arraycopy(memory, value, memory, 65024, 160);
                            }
                            break;
                        default:
                            memory[target] = (byte) regA;
                            break;
                        }
                    }
                    cycleCount += 3;
                    break;
                // Pushes HL with L at the lower address.
                case -27:
                    stackPointer -= 2;
                    stackPointer &= 65535;
                    memory[stackPointer] = (byte) regL;
                    memory[stackPointer + 1] = (byte) regH;
                    cycleCount += 4;
                    break;
                // ANDs the immediate byte into A.
                case -26:
                    regA &= m[pcOffset++] & 255;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case -25:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 32;
                    cycleCount += 4;
                    break;
                // The operand byte is read signed, so 255 subtracts 1. Carry is set only when the
                // sum leaves 0..65536 and is wrapped back.
                case -24:
                    stackPointer += m[pcOffset++];
                    if (stackPointer > 65536) {
                        stackPointer -= 65536;
                        flagCarry = true;
                    } else if (stackPointer < 0) {
                        stackPointer += 65536;
                        flagCarry = true;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = false;
                    flagSubtract = false;
                    cycleCount += 4;
                    break;
                // Jumps to the address in HL, choosing array and index like any other jump target.
                case -23:
                    target = regL + (regH << 8);
                    if (target >= 16384 && target < 32768) {
                        m = romData;
                        pcOffset = target + romBankOffset;
                    } else {
                        m = memory;
                        pcOffset = target;
                    }
                    cycleCount++;
                    break;
                // Stores A at the absolute address that follows, through writeMemory, so tile, I/O
                // and bank register writes take effect.
                case -22:
                    target = (m[pcOffset] & 255)
                            + ((m[pcOffset + 1] & 255) << 8);
                    pcOffset += 2;
                    writeMemory(target, (byte) regA);
                    cycleCount += 4;
                    break;
                // XORs the immediate byte into A.
                case -18:
                    regA ^= m[pcOffset++] & 255;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case -17:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 40;
                    cycleCount += 4;
                    break;
                // Reads 65280 plus the immediate byte straight from memory. For 65280 this returns
                // the value computed when the program last wrote it, so a key change appears there
                // only after its next write.
                case -16:
                    regA = memory[65280 + (m[pcOffset++] & 255)] & 255;
                    cycleCount += 3;
                    break;
                // Pops the flags and A. The flag byte is read signed, so bit 7 (zero) shows as a
                // negative value, while bits 6 and 4 give subtract and carry; its other bits are
                // dropped.
                case -15:
                    value = memory[stackPointer++];
                    flagZero = value < 0;
                    flagSubtract = (value & 64) > 0;
                    flagCarry = (value & 16) > 0;
                    regA = memory[stackPointer++] & 255;
                    cycleCount += 3;
                    break;
                // Reads 65280 plus C directly, like the immediate form.
                case -14:
                    regA = memory[65280 + regC] & 255;
                    cycleCount += 2;
                    break;
                case -13:
                    // interruptsEnabled acts as the master enable. While it is false, the 21 event
                    // dispatches nothing.
                    interruptsEnabled = false;
                    cycleCount++;
                    break;
                // Pushes A and the flags. The flag byte goes to the lower address with zero at
                // 128, subtract at 64 and carry at 16, the layout the pop above reads back.
                case -11:
                    stackPointer -= 2;
                    stackPointer &= 65535;
                    memory[stackPointer] = (byte) ((flagZero ? 128 : 0)
                            + (flagSubtract ? 64 : 0)
                            + (flagCarry ? 16 : 0));
                    memory[stackPointer + 1] = (byte) regA;
                    cycleCount += 4;
                    break;
                // ORs the immediate byte into A.
                case -10:
                    regA |= m[pcOffset++] & 255;
                    flagZero = regA == 0;
                    flagCarry = false;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case -9:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 48;
                    cycleCount += 4;
                    break;
                // HL = SP plus the signed operand. SP 65534 and operand 4 give 65538, which wraps
                // to 2 with carry set.
                case -8:
                    value = stackPointer + m[pcOffset++];
                    if (value > 65536) {
                        value -= 65536;
                        flagCarry = true;
                    } else if (value < 0) {
                        value += 65536;
                        flagCarry = true;
                    } else {
                        flagCarry = false;
                    }
                    flagZero = false;
                    regL = value & 255;
                    regH = value >>> 8;
                    flagSubtract = false;
                    cycleCount += 3;
                    break;
                case -7:
                    stackPointer = regL + (regH << 8);
                    cycleCount += 2;
                    break;
                // Loads A from the absolute address that follows, read by the bank rule.
                case -6:
                    target = (m[pcOffset] & 255)
                            + ((m[pcOffset + 1] & 255) << 8);
                    pcOffset += 2;
                    regA = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 4;
                    break;
                // Interrupts are enabled at once, so the next 21 event can dispatch.
                case -5:
                    interruptsEnabled = true;
                    cycleCount++;
                    break;
                // Compares A with the immediate byte, with flags as in the register forms.
                case -2:
                    value = m[pcOffset++] & 255;
                    flagZero = regA == value;
                    flagCarry = regA < value;
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                case -1:
                    scratch = m == memory ? pcOffset : pcOffset - romBankOffset;
                    stackPointer--;
                    memory[stackPointer--] = (byte) (scratch >>> 8);
                    memory[stackPointer] = (byte) (scratch & 255);
                    m = memory;
                    pcOffset = 56;
                    cycleCount += 4;
                    break;
                case 0:
                    cycleCount++;
                    break;
                // Loads BC from the two bytes after the opcode, low byte into C.
                case 1:
                    regC = m[pcOffset] & 255;
                    regB = m[pcOffset + 1] & 255;
                    pcOffset += 2;
                    cycleCount += 3;
                    break;
                // Stores A at BC through writeMemory.
                case 2:
                    writeMemory(regC + (regB << 8), (byte) regA);
                    cycleCount += 2;
                    break;
                // 16-bit increment with C wrapping into B: C = 255, B = 0 become C = 0, B = 1;
                // zero and carry are untouched.
                case 3:
                    if (regC < 255) {
                        regC++;
                    } else {
                        regC = 0;
                        regB = regB + 1 & 255;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // 8-bit increment: zero is set only when B wraps from 255 to 0, and carry is
                // untouched.
                case 4:
                    if (regB < 255) {
                        regB++;
                        flagZero = false;
                    } else {
                        regB = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Parsed as (regB - 1) & 255, so B = 0 becomes 255 with zero clear.
                case 5:
                    regB = regB - 1 & 255;
                    flagZero = regB == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 6:
                    regB = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // Rotates A left, bit 7 into carry and bit 0. For A of 128 or more, A + A - 255 is
                // the doubled value minus 256 plus 1, so 129 becomes 3 with carry; zero is always
                // cleared.
                case 7:
                    flagZero = false;
                    if (regA < 128) {
                        flagCarry = false;
                        regA = regA + regA;
                    } else {
                        flagCarry = true;
                        regA = regA + regA - 255;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Stores the stack pointer at the operand address, low byte first, directly into
                // memory without writeMemory's side effects.
                case 8:
                    target = (m[pcOffset] & 255)
                            + ((m[pcOffset + 1] & 255) << 8);
                    pcOffset += 2;
                    memory[target] = (byte) (stackPointer & 255);
                    memory[target + 1] = (byte) (stackPointer >>> 8);
                    cycleCount += 5;
                    break;
                // HL += BC as two byte additions: a carry out of L is added into H, and carry is
                // set when H overflows. L = 240 and C = 32 give 272, so L = 16 and H gets B + 1.
                case 9:
                    regL += regC;
                    if (regL >= 256) {
                        regL -= 256;
                        regH += (regB + 1);
                    } else {
                        regH += regB;
                    }
                    if (regH >= 256) {
                        flagCarry = true;
                        regH -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // Loads A from address BC by the bank rule.
                case 10:
                    target = regC + (regB << 8);
                    regA = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                // 16-bit decrement: C = 0 wraps to 255 and borrows from B.
                case 11:
                    if (regC > 0) {
                        regC--;
                    } else {
                        regC = 255;
                        regB = regB - 1 & 255;
                    }
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                case 12:
                    if (regC < 255) {
                        regC++;
                        flagZero = false;
                    } else {
                        regC = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 13:
                    regC = regC - 1 & 255;
                    flagZero = regC == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 14:
                    regC = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // Rotates A right, bit 0 into carry and bit 7: 3 becomes 129 with carry set.
                case 15:
                    flagZero = false;
                    if ((regA & 1) > 0) {
                        flagCarry = true;
                        regA = (regA >>> 1) + 128;
                    } else {
                        flagCarry = false;
                        regA = regA >>> 1;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Handled like the halt opcode 118, including the jump of cycleCount.
                case 16:
                    interruptsEnabled = true;
                    halted = true;
                    pcOffset--;
                    if (inVBlank != 0) {
                        cycleCount = 114;
                    } else {
                        cycleCount = nextEvent;
                    }
                    break;
                // Loads DE from the following two bytes, low byte into E.
                case 17:
                    regE = m[pcOffset] & 255;
                    regD = m[pcOffset + 1] & 255;
                    pcOffset += 2;
                    cycleCount += 3;
                    break;
                // Stores A at DE through writeMemory.
                case 18:
                    writeMemory(regE + (regD << 8), (byte) regA);
                    cycleCount += 2;
                    break;
                case 19:
                    if (regE < 255) {
                        regE++;
                    } else {
                        regE = 0;
                        regD = regD + 1 & 255;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case 20:
                    if (regD < 255) {
                        regD++;
                        flagZero = false;
                    } else {
                        regD = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 21:
                    regD = regD - 1 & 255;
                    flagZero = regD == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 22:
                    regD = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // Rotates A left through carry: the old carry enters bit 0 and bit 7 becomes the
                // new carry. A = 128 with carry clear gives 0 with carry set, and zero stays
                // cleared.
                case 23:
                    flagZero = false;
                    if (regA >= 128) {
                        regA = regA + regA - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regA = regA + regA + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Relative jump, counted from the byte after the signed operand. pcOffset points
                // at the operand, so adding offset + 1 lands there; an offset of -2 (byte 254)
                // returns to this opcode. The index stays in the same array, so no bank conversion
                // is needed.
                case 24:
                    pcOffset += m[pcOffset] + 1;
                    cycleCount += 3;
                    break;
                case 25:
                    regL += regE;
                    if (regL >= 256) {
                        regL -= 256;
                        regH += (regD + 1);
                    } else {
                        regH += regD;
                    }
                    if (regH >= 256) {
                        flagCarry = true;
                        regH -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case 26:
                    target = regE + (regD << 8);
                    regA = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 27:
                    if (regE > 0) {
                        regE--;
                    } else {
                        regE = 255;
                        regD = regD - 1 & 255;
                    }
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                case 28:
                    if (regE < 255) {
                        regE++;
                        flagZero = false;
                    } else {
                        regE = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 29:
                    regE = regE - 1 & 255;
                    flagZero = regE == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 30:
                    regE = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // Rotates A right through carry: the old carry enters bit 7 and bit 0 becomes the
                // new carry; the two branches differ only in the new carry.
                case 31:
                    flagZero = false;
                    if ((regA & 1) > 0) {
                        regA = (regA >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regA = (regA >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                // Relative jump when zero is clear; when not taken, pcOffset skips the offset
                // byte.
                case 32:
                    if (!flagZero) {
                        pcOffset += m[pcOffset] + 1;
                        cycleCount += 3;
                        break;
                    } else {
                        cycleCount += 2;
                        pcOffset++;
                    }
                    break;
                case 33:
                    regL = m[pcOffset] & 255;
                    regH = m[pcOffset + 1] & 255;
                    pcOffset += 2;
                    cycleCount += 3;
                    break;
                // Stores A at HL through writeMemory, then increments HL with L wrapping into H.
                case 34:
                    writeMemory(regL + (regH << 8), (byte) regA);
                    if (regL < 255) {
                        regL++;
                    } else {
                        regL = 0;
                        regH = regH + 1 & 255;
                    }
                    cycleCount += 2;
                    break;
                case 35:
                    if (regL < 255) {
                        regL++;
                    } else {
                        regL = 0;
                        regH = regH + 1 & 255;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case 36:
                    if (regH < 255) {
                        regH++;
                        flagZero = false;
                    } else {
                        regH = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 37:
                    regH = regH - 1 & 255;
                    flagZero = regH == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 38:
                    regH = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // With subtract clear, a low digit above 9 gets 6 added, and a value above 159
                // loses 160 with carry set: 28 (low digit 12) becomes 34, and 165 becomes 5 with
                // carry. With subtract set, the low digit is capped at 9 and the upper part at
                // 144, with carry only when the upper cap applied: 63 becomes 57.
                case 39:
                    if (flagSubtract) {
                        value = regA & 15;
                        target = regA & 240;
                        regA = value > 9 ? 9 : value;
                        if (target > 144) {
                            flagCarry = true;
                            regA = regA + 144;
                        } else {
                            flagCarry = false;
                            regA = regA + target;
                        }
                    } else {
                        if ((regA & 15) > 9) {
                            regA = regA + 6;
                        }
                        if (regA > 159) {
                            regA -= 160;
                            flagCarry = true;
                        } else {
                            flagCarry = false;
                        }
                    }
                    flagZero = regA == 0;
                    cycleCount++;
                    break;
                case 40:
                    if (flagZero) {
                        pcOffset += m[pcOffset] + 1;
                        cycleCount += 3;
                        break;
                    } else {
                        cycleCount += 2;
                        pcOffset++;
                    }
                    break;
                // HL doubled: when L overflows, H becomes H + H + 1. L = 200 gives 400, so L = 144
                // and H = 2H + 1, and carry follows H passing 255.
                case 41:
                    regL += regL;
                    if (regL >= 256) {
                        regL -= 256;
                        regH += (regH + 1);
                    } else {
                        regH = regH + regH;
                    }
                    if (regH >= 256) {
                        flagCarry = true;
                        regH -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // Loads A from HL by the bank rule, then increments HL.
                case 42:
                    target = regL + (regH << 8);
                    regA = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    if (regL < 255) {
                        regL++;
                    } else {
                        regL = 0;
                        regH = regH + 1 & 255;
                    }
                    cycleCount += 2;
                    break;
                case 43:
                    if (regL > 0) {
                        regL--;
                    } else {
                        regL = 255;
                        regH = regH - 1 & 255;
                    }
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                case 44:
                    if (regL < 255) {
                        regL++;
                        flagZero = false;
                    } else {
                        regL = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 45:
                    regL = regL - 1 & 255;
                    flagZero = regL == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 46:
                    regL = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // Complement: XOR with 255 flips all eight bits, so 5 becomes 250.
                case 47:
                    regA ^= 255;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 48:
                    if (!flagCarry) {
                        pcOffset += m[pcOffset] + 1;
                        cycleCount += 3;
                        break;
                    } else {
                        cycleCount += 2;
                        pcOffset++;
                    }
                    break;
                // Loads the stack pointer from the following two bytes, low byte first.
                case 49:
                    stackPointer = m[pcOffset] & 255;
                    stackPointer += (m[pcOffset + 1] & 255) << 8;
                    pcOffset += 2;
                    cycleCount += 3;
                    break;
                case 50:
                    // Stores A at HL through writeMemory, then decrements HL with L borrowing from
                    // H.
                    writeMemory(regL + (regH << 8), (byte) regA);
                    if (regL > 0) {
                        regL--;
                    } else {
                        regL = 255;
                        regH = regH - 1 & 255;
                    }
                    cycleCount += 2;
                    break;
                case 51:
                    stackPointer++;
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                case 52:
                    target = regL + (regH << 8);
                    // The result is stored through writeMemory, so tile and register side effects
                    // apply. (byte) value == 0 tests the wrapped 8-bit result; e.g. 0xFF reads as
                    // -1 and gives 0.
                    value = memory[target] + 1;
                    flagZero = (byte) value == 0;
                    writeMemory(target, (byte) value);
                    flagSubtract = false;
                    cycleCount += 3;
                    break;
                case 53:
                    target = regL + (regH << 8);
                    value = memory[target] - 1;
                    flagZero = (byte) value == 0;
                    writeMemory(target, (byte) value);
                    flagSubtract = true;
                    cycleCount += 3;
                    break;
                // Stores the immediate byte at HL through writeMemory.
                case 54:
                    writeMemory(regL + (regH << 8), m[pcOffset++]);
                    cycleCount += 3;
                    break;
                case 55:
                    flagCarry = true;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 56:
                    if (flagCarry) {
                        pcOffset += m[pcOffset] + 1;
                        cycleCount += 3;
                        break;
                    } else {
                        cycleCount += 2;
                        pcOffset++;
                    }
                    break;
                // HL += SP as two byte additions, like the other 16-bit additions.
                case 57:
                    regL += (stackPointer & 255);
                    if (regL >= 256) {
                        regL -= 256;
                        regH += (stackPointer >>> 8) + 1;
                    } else {
                        regH += stackPointer >>> 8;
                    }
                    if (regH >= 256) {
                        flagCarry = true;
                        regH -= 256;
                    } else {
                        flagCarry = false;
                    }
                    flagSubtract = false;
                    cycleCount += 2;
                    break;
                // Loads A from HL by the bank rule, then decrements HL.
                case 58:
                    target = regL + (regH << 8);
                    regA = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    if (regL > 0) {
                        regL--;
                    } else {
                        regL = 255;
                        regH = regH - 1 & 255;
                    }
                    cycleCount += 2;
                    break;
                case 59:
                    stackPointer--;
                    flagSubtract = true;
                    cycleCount += 2;
                    break;
                // Increment of A: zero is set only on the wrap from 255 to 0.
                case 60:
                    if (regA < 255) {
                        regA++;
                        flagZero = false;
                    } else {
                        regA = 0;
                        flagZero = true;
                    }
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 61:
                    regA = regA - 1 & 255;
                    flagZero = regA == 0;
                    flagSubtract = true;
                    cycleCount++;
                    break;
                case 62:
                    regA = m[pcOffset++] & 255;
                    cycleCount += 2;
                    break;
                // Flips carry and clears subtract.
                case 63:
                    flagCarry = !flagCarry;
                    flagSubtract = false;
                    cycleCount++;
                    break;
                case 64:
                    cycleCount++;
                    break;
                // Opcodes 64 to 127, apart from 118, copy between registers. Bits 3 to 5 name the
                // destination and bits 0 to 2 the source, in the order B, C, D, E, H, L, (HL), A;
                // e.g. 65 copies C into B. Reads through HL use the bank rule.
                case 65:
                    regB = regC;
                    cycleCount++;
                    break;
                case 66:
                    regB = regD;
                    cycleCount++;
                    break;
                case 67:
                    regB = regE;
                    cycleCount++;
                    break;
                case 68:
                    regB = regH;
                    cycleCount++;
                    break;
                case 69:
                    regB = regL;
                    cycleCount++;
                    break;
                case 70:
                    target = regL + (regH << 8);
                    regB = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 71:
                    regB = regA;
                    cycleCount++;
                    break;
                case 72:
                    regC = regB;
                    cycleCount++;
                    break;
                case 73:
                    cycleCount++;
                    break;
                case 74:
                    regC = regD;
                    cycleCount++;
                    break;
                case 75:
                    regC = regE;
                    cycleCount++;
                    break;
                case 76:
                    regC = regH;
                    cycleCount++;
                    break;
                case 77:
                    regC = regL;
                    cycleCount++;
                    break;
                case 78:
                    target = regL + (regH << 8);
                    regC = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 79:
                    regC = regA;
                    cycleCount++;
                    break;
                case 80:
                    regD = regB;
                    cycleCount++;
                    break;
                case 81:
                    regD = regC;
                    cycleCount++;
                    break;
                case 82:
                    cycleCount++;
                    break;
                case 83:
                    regD = regE;
                    cycleCount++;
                    break;
                case 84:
                    regD = regH;
                    cycleCount++;
                    break;
                case 85:
                    regD = regL;
                    cycleCount++;
                    break;
                case 86:
                    target = regL + (regH << 8);
                    regD = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 87:
                    regD = regA;
                    cycleCount++;
                    break;
                case 88:
                    regE = regB;
                    cycleCount++;
                    break;
                case 89:
                    regE = regC;
                    cycleCount++;
                    break;
                case 90:
                    regE = regD;
                    cycleCount++;
                    break;
                case 91:
                    cycleCount++;
                    break;
                case 92:
                    regE = regH;
                    cycleCount++;
                    break;
                case 93:
                    regE = regL;
                    cycleCount++;
                    break;
                case 94:
                    target = regL + (regH << 8);
                    regE = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 95:
                    regE = regA;
                    cycleCount++;
                    break;
                case 96:
                    regH = regB;
                    cycleCount++;
                    break;
                case 97:
                    regH = regC;
                    cycleCount++;
                    break;
                case 98:
                    regH = regD;
                    cycleCount++;
                    break;
                case 99:
                    regH = regE;
                    cycleCount++;
                    break;
                case 100:
                    cycleCount++;
                    break;
                case 101:
                    regH = regL;
                    cycleCount++;
                    break;
                case 102:
                    target = regL + (regH << 8);
                    regH = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 103:
                    regH = regA;
                    cycleCount++;
                    break;
                case 104:
                    regL = regB;
                    cycleCount++;
                    break;
                case 105:
                    regL = regC;
                    cycleCount++;
                    break;
                case 106:
                    regL = regD;
                    cycleCount++;
                    break;
                case 107:
                    regL = regE;
                    cycleCount++;
                    break;
                case 108:
                    regL = regH;
                    cycleCount++;
                    break;
                case 109:
                    cycleCount++;
                    break;
                case 110:
                    target = regL + (regH << 8);
                    regL = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                case 111:
                    regL = regA;
                    cycleCount++;
                    break;
                // Stores to HL go through writeMemory, so tile writes mark their tile dirty and
                // I/O writes take effect.
                case 112:
                    writeMemory(regL + (regH << 8), (byte) regB);
                    cycleCount += 2;
                    break;
                case 113:
                    writeMemory(regL + (regH << 8), (byte) regC);
                    cycleCount += 2;
                    break;
                case 114:
                    writeMemory(regL + (regH << 8), (byte) regD);
                    cycleCount += 2;
                    break;
                case 115:
                    writeMemory(regL + (regH << 8), (byte) regE);
                    cycleCount += 2;
                    break;
                case 116:
                    writeMemory(regL + (regH << 8), (byte) regH);
                    cycleCount += 2;
                    break;
                case 117:
                    writeMemory(regL + (regH << 8), (byte) regL);
                    cycleCount += 2;
                    break;
                // Halt forces interruptsEnabled on and steps pcOffset back, so this opcode repeats
                // until a dispatch. cycleCount jumps to the next event, or to 114 in vertical
                // blank; there, with nextEvent 21, the first repeat fires the 21 event, which sets
                // nextEvent to 114, and the next repeat ends the line.
                case 118:
                    interruptsEnabled = true;
                    halted = true;
                    pcOffset--;
                    if (inVBlank != 0) {
                        cycleCount = 114;
                    } else {
                        cycleCount = nextEvent;
                    }
                    break;
                case 119:
                    writeMemory(regL + (regH << 8), (byte) regA);
                    cycleCount += 2;
                    break;
                case 120:
                    regA = regB;
                    cycleCount++;
                    break;
                case 121:
                    regA = regC;
                    cycleCount++;
                    break;
                case 122:
                    regA = regD;
                    cycleCount++;
                    break;
                case 123:
                    regA = regE;
                    cycleCount++;
                    break;
                case 124:
                    regA = regH;
                    cycleCount++;
                    break;
                case 125:
                    regA = regL;
                    cycleCount++;
                    break;
                case 126:
                    target = regL + (regH << 8);
                    regA = (target >= 16384 && target < 32768 ? romData[romBankOffset + target]
                            : memory[target]) & 255;
                    cycleCount += 2;
                    break;
                // Bytes without a case advance pcOffset by one and count no cycles.
                default:
                    break;
                }
                // Events are checked after each instruction, so an event fires on the first
                // instruction that reaches nextEvent, and cycleCount may overshoot by a few
                // cycles.
                if (cycleCount >= nextEvent) {
                    if (nextEvent == 21) {
                        if (inVBlank == 0) {
                            // Sets bits 0 and 1 of 65345, the mode bits the program reads back.
                            memory[65345] |= 3;
                            nextEvent = 64;
                        } else {
                            // During vertical blank the 64 event is skipped and the line runs on
                            // to 114.
                            nextEvent = 114;
                        }
                        // Interrupt dispatch
                        if (interruptsEnabled) {
                            // Requests in 65295 are masked by the enables in 65535. Dispatch
                            // happens only here, so an interrupt is taken at most once per line,
                            // at the 21 event.
                            value = memory[65295] & memory[65535];
                            if (value > 0) {
                                interruptsEnabled = false;
                                if (halted) {
                                    // A halted CPU sits on its repeated halt opcode; stepping past
                                    // it lets the handler return to the next instruction.
                                    pcOffset++;
                                    halted = false;
                                }
                                // The interrupted address is pushed like a call's return address,
                                // converted from a romData index when needed.
                                target = m == memory ? pcOffset : pcOffset - romBankOffset;
                                stackPointer -= 2;
                                stackPointer &= 65535;
                                memory[stackPointer] = (byte) (target & 255);
                                memory[stackPointer + 1] = (byte) (target >>> 8);
                                m = memory;
                                // The lowest set bit wins: bits 0 to 4 jump to 64, 72, 80, 88 and
                                // 96. Subtraction clears exactly that request bit, because the bit
                                // is known to be set.
                                if ((value & 1) > 0) {
                                    pcOffset = 64;
                                    memory[65295]--;
                                } else if ((value & 2) > 0) {
                                    pcOffset = 72;
                                    memory[65295] -= 2;
                                } else if ((value & 4) > 0) {
                                    pcOffset = 80;
                                    memory[65295] -= 4;
                                } else if ((value & 8) > 0) {
                                    pcOffset = 88;
                                    memory[65295] -= 8;
                                } else if ((value & 16) > 0) {
                                    pcOffset = 96;
                                    memory[65295] -= 16;
                                }
                            }
                        }
                    } else if (nextEvent == 64) {
                        // Back to HBlank mode
                        memory[65345] &= 120;
                        // The 120 mask cleared bits 0 to 2, the mode bits and the coincidence bit.
                        // If bit 3 of 65345 is set, an LCD status interrupt is requested in bit 1
                        // of 65295.
                        if ((memory[65345] & 8) > 0) {
                            memory[65295] |= 2;
                        }
                        nextEvent = 114;
                    } else {
                        // End of a scanline
                        currentLine++;
                        if (currentLine == 144) {
                            if (memory[65344] < 0) {
                                if ((memory[65345] & 16) > 0) {
                                    memory[65295] |= 2;
                                }
                                // Enter VBlank
                                memory[65345] |= 1;
                                memory[65295] |= 1;
                            }
                            inVBlank = 1;
                            // The only exit from the instruction loop. A paused CPU thread leaves
                            // here with nextEvent still 114 and skips the rest of this line's end;
                            // after resume, the first instruction already ends the next line.
                            if (!running) {
                                break;
                            }
                        } else if (currentLine == 154) {
                            inVBlank = 0;
                            currentLine = 0;
                            // One frame in seven is drawn. Lines are rendered only while
                            // frameCounter is 0, that is, in the frame right after a reset. That
                            // image stays in screenBuffer and is shown when frameCounter reaches 7,
                            // six frames later. The first frame after start is not rendered because
                            // frameCounter starts at 1.
                            if (++frameCounter >= 7) {
                                // Show the frame
                                graphics.drawRGB(screenBuffer, 0, 160,
                                        screenX, 20, 160, 144, false);
                                host.presentFrame(graphics);
                                host.flushGraphics(0, 0, 176, 200);

                                frameCounter = 0;
                                // Rebuild the sprite palettes if the LCD is on
                                if (memory[65344] < 0) {
                                    // Sprite palettes are rebuilt only when a frame is shown, and
                                    // only if the register differs from the copy kept in lastObp0
                                    // or lastObp1. paletteTables[0] comes from 65352 and
                                    // paletteTables[1] from 65353.
                                    if (lastObp0 != memory[65352]) {
                                        value = memory[65352];
                                        for (int i = 0; i < 4; i++) {
                                            // Each 2-bit field, lowest first, picks a gray for
                                            // color index 0 to 3; -1 gives black for all four.
                                            paletteTables[0][i] = grayPalette[value & 3];
                                            value >>>= 2;
                                        }
                                        lastObp0 = memory[65352];
                                    }
                                    if (lastObp1 != memory[65353]) {
                                        value = memory[65353];
                                        for (int i = 0; i < 4; i++) {
                                            paletteTables[1][i] = grayPalette[value & 3];
                                            value >>>= 2;
                                        }
                                        lastObp1 = memory[65353];
                                    }
                                    // Both strip caches are invalidated, so the next rendered
                                    // frame rebuilds them from the current tile maps.
                                    windowLastRow = -1;
                                    bgLastRow = -1;
                                }
                            }
                        }
                        // A visible line begins: mode bit 1 of 65345 is set, and with 65345 bit 5
                        // an LCD status interrupt is requested.
                        if (inVBlank == 0) {
                            if ((memory[65345] & 32) > 0) {
                                memory[65295] |= 2;
                            }
                            memory[65345] |= 2;
                            // Only frames that will be shown are rendered
                            if (frameCounter == 0) {
                                renderScanline(currentLine);
                            }
                        }
                        // LY == LYC coincidence
                        if ((memory[65349] & 255) == currentLine) {
                            // Coincidence sets bit 2, which the next 64 event clears again; bit 6
                            // of 65345 enables its status request.
                            memory[65345] |= 4;
                            if ((memory[65345] & 64) > 0) {
                                memory[65295] |= 2;
                            }
                        }
                        // 65348 is written after this line was rendered; drawSpriteRow compares
                        // sprite rows with the value stored here.
                        memory[65348] = (byte) currentLine;
                        // Timers advance on every line, also while the CPU is halted
                        {
                            // With 65287 bit 2 set, the low two bits pick the shift. E.g. value 5
                            // gives shift 2: oldTimerCycle 1 plus cycleCount 114 is 115, which
                            // adds 28 ticks to 65285 and keeps 3 as the new remainder.
                            int currentTac = memory[65287];
                            if ((currentTac & 4) > 0) {
                                value = oldTimerCycle + cycleCount;
                                int timerShift = timerShifts[currentTac & 3];
                                tima = (memory[65285] & 255)
                                        + (value >>> timerShift);
                                oldTimerCycle = value
                                        & ((1 << timerShift) - 1);
                                // On overflow the counter restarts from 65286 plus the excess:
                                // 65286 = 200 and tima = 260 store 204, and bit 2 of 65295 is
                                // raised.
                                if (tima > 255) {
                                    // Overflow: reload and request the timer interrupt
                                    memory[65285] = (byte) (memory[65286]
                                            + tima - 256);
                                    memory[65295] |= 4;
                                } else {
                                    memory[65285] = (byte) tima;
                                }
                            }
                            // The divider counts one per 64 cycles: remainder 20 plus 114 gives
                            // 134, adding 2 and keeping 6; the byte addition wraps at 256.
                            value = oldDivCycle + cycleCount;
                            memory[65284] += (value >>> 6);
                            oldDivCycle = value & 63;
                        }
                        // The new line starts with 6 cycles already counted, and any overshoot
                        // past 114 is dropped; the next event is 21 again.
                        cycleCount = 6;
                        nextEvent = 21;
                    }
                }
            }
        }
        emulating = false;
    }

    // Executes a CB-prefixed instruction
    private static void executeCb(int opcode) {
        // opcode is the signed byte after the prefix. Negative values are 128 to 255: bit resets
        // down to -65 and bit sets from -64. Non-negative values are rotates, shifts and swaps
        // below 64 and bit tests from 64.
        if (opcode < 0) {
            if (opcode < -64) {
                // RES
                int bitMask = 255 - (1 << (opcode >>> 3) - 16);
                switch (opcode & 7) {
                case 0:
                    regB &= bitMask;
                    break;
                case 1:
                    regC &= bitMask;
                    break;
                case 2:
                    regD &= bitMask;
                    break;
                case 3:
                    regE &= bitMask;
                    break;
                case 4:
                    regH &= bitMask;
                    break;
                case 5:
                    regL &= bitMask;
                    break;
                case 6:
                    writeMemory(regL + (regH << 8), (byte) (memory[regL + (regH << 8)] & bitMask));
                    cycleCount += 2;
                    break;
                case 7:
                    regA &= bitMask;
                    break;
                }
            } else {
                // SET
                int bitMask = 1 << (opcode >>> 3 & 7);
                switch (opcode & 7) {
                case 0:
                    regB |= bitMask;
                    break;
                case 1:
                    regC |= bitMask;
                    break;
                case 2:
                    regD |= bitMask;
                    break;
                case 3:
                    regE |= bitMask;
                    break;
                case 4:
                    regH |= bitMask;
                    break;
                case 5:
                    regL |= bitMask;
                    break;
                case 6:
                    writeMemory(regL + (regH << 8), (byte) (memory[regL + (regH << 8)] | bitMask));
                    cycleCount += 2;
                    break;
                case 7:
                    regA |= bitMask;
                    break;
                }
            }
        } else {
            // Every non-negative prefix opcode clears subtract, the bit tests included.
            flagSubtract = false;
            int value;
            byte data;
            byte result;
            if (opcode < 64) {
                switch (opcode) {
                // Rotates left, bit 7 into carry and bit 0: B + B - 255 is the doubled value minus
                // 256 plus 1, so 192 becomes 129 with carry set.
                case 0:
                    if (regB < 128) {
                        regB = regB + regB;
                        flagCarry = false;
                        flagZero = regB == 0;
                    } else {
                        regB = regB + regB - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                case 1:
                    if (regC < 128) {
                        regC = regC + regC;
                        flagCarry = false;
                        flagZero = regC == 0;
                    } else {
                        regC = regC + regC - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                case 2:
                    if (regD < 128) {
                        regD = regD + regD;
                        flagCarry = false;
                        flagZero = regD == 0;
                    } else {
                        regD = regD + regD - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                case 3:
                    if (regE < 128) {
                        regE = regE + regE;
                        flagCarry = false;
                        flagZero = regE == 0;
                    } else {
                        regE = regE + regE - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                case 4:
                    if (regH < 128) {
                        regH = regH + regH;
                        flagCarry = false;
                        flagZero = regH == 0;
                    } else {
                        regH = regH + regH - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                case 5:
                    if (regL < 128) {
                        regL = regL + regL;
                        flagCarry = false;
                        flagZero = regL == 0;
                    } else {
                        regL = regL + regL - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                // The memory forms work on the signed byte and store through writeMemory. A
                // negative byte has bit 7 set: data + data + 1 with data = -127 is -253, which
                // casts to 3, with carry set.
                case 6:
                    value = regL + (regH << 8);
                    data = memory[value];
                    if (data < 0) {
                        result = (byte) (data + (data + 1));
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        result = (byte) (data + data);
                        flagCarry = false;
                        flagZero = result == 0;
                    }
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 7:
                    if (regA < 128) {
                        regA = regA + regA;
                        flagCarry = false;
                        flagZero = regA == 0;
                    } else {
                        regA = regA + regA - 255;
                        flagCarry = true;
                        flagZero = false;
                    }
                    break;
                // Rotates right, bit 0 into carry and bit 7: 3 becomes 129.
                case 8:
                    if ((regB & 1) > 0) {
                        regB = (regB >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regB = regB >>> 1;
                        flagCarry = false;
                        flagZero = regB == 0;
                    }
                    break;
                case 9:
                    if ((regC & 1) > 0) {
                        regC = (regC >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regC = regC >>> 1;
                        flagCarry = false;
                        flagZero = regC == 0;
                    }
                    break;
                case 10:
                    if ((regD & 1) > 0) {
                        regD = (regD >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regD = regD >>> 1;
                        flagCarry = false;
                        flagZero = regD == 0;
                    }
                    break;
                case 11:
                    if ((regE & 1) > 0) {
                        regE = (regE >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regE = regE >>> 1;
                        flagCarry = false;
                        flagZero = regE == 0;
                    }
                    break;
                case 12:
                    if ((regH & 1) > 0) {
                        regH = (regH >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regH = regH >>> 1;
                        flagCarry = false;
                        flagZero = regH == 0;
                    }
                    break;
                case 13:
                    if ((regL & 1) > 0) {
                        regL = (regL >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regL = regL >>> 1;
                        flagCarry = false;
                        flagZero = regL == 0;
                    }
                    break;
                // The byte is made unsigned before shifting, and 128 is added when bit 0 was set:
                // 3 gives 1 + 128 = 129, stored as -127.
                case 14:
                    value = regL + (regH << 8);
                    data = memory[value];
                    if ((data & 1) > 0) {
                        result = (byte) ((byte) ((data & 255) >>> 1) + 128);
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        result = (byte) ((data & 255) >>> 1);
                        flagCarry = false;
                        flagZero = result == 0;
                    }
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 15:
                    if ((regA & 1) > 0) {
                        regA = (regA >>> 1) + 128;
                        flagCarry = true;
                        flagZero = false;
                    } else {
                        regA = regA >>> 1;
                        flagCarry = false;
                        flagZero = regA == 0;
                    }
                    break;
                // Rotates left through carry: the old carry enters bit 0 and bit 7 becomes the new
                // carry. 128 with carry clear becomes 0 and sets zero.
                case 16:
                    if (regB >= 128) {
                        regB = regB + regB - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regB = regB + regB + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regB == 0;
                    break;
                case 17:
                    if (regC >= 128) {
                        regC = regC + regC - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regC = regC + regC + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regC == 0;
                    break;
                case 18:
                    if (regD >= 128) {
                        regD = regD + regD - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regD = regD + regD + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regD == 0;
                    break;
                case 19:
                    if (regE >= 128) {
                        regE = regE + regE - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regE = regE + regE + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regE == 0;
                    break;
                case 20:
                    if (regH >= 128) {
                        regH = regH + regH - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regH = regH + regH + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regH == 0;
                    break;
                case 21:
                    if (regL >= 128) {
                        regL = regL + regL - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regL = regL + regL + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regL == 0;
                    break;
                // Both branches compute the same signed sum. The sign of the old byte alone
                // decides the new carry, and the cast drops the bit shifted out.
                case 22:
                    value = regL + (regH << 8);
                    data = memory[value];
                    if (data < 0) {
                        result = (byte) (data + (data + (flagCarry ? 1 : 0)));
                        flagCarry = true;
                    } else {
                        result = (byte) (data + (data + (flagCarry ? 1 : 0)));
                        flagCarry = false;
                    }
                    flagZero = result == 0;
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 23:
                    if (regA >= 128) {
                        regA = regA + regA - 256 + (flagCarry ? 1 : 0);
                        flagCarry = true;
                    } else {
                        regA = regA + regA + (flagCarry ? 1 : 0);
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    break;
                // Rotates right through carry: the old carry enters bit 7 and bit 0 becomes the
                // new carry.
                case 24:
                    if ((regB & 1) > 0) {
                        regB = (regB >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regB = (regB >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regB == 0;
                    break;
                case 25:
                    if ((regC & 1) > 0) {
                        regC = (regC >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regC = (regC >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regC == 0;
                    break;
                case 26:
                    if ((regD & 1) > 0) {
                        regD = (regD >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regD = (regD >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regD == 0;
                    break;
                case 27:
                    if ((regE & 1) > 0) {
                        regE = (regE >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regE = (regE >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regE == 0;
                    break;
                case 28:
                    if ((regH & 1) > 0) {
                        regH = (regH >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regH = (regH >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regH == 0;
                    break;
                case 29:
                    if ((regL & 1) > 0) {
                        regL = (regL >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regL = (regL >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regL == 0;
                    break;
                // The byte is made unsigned before shifting, so bit 7 comes only from the old
                // carry.
                case 30:
                    value = regL + (regH << 8);
                    data = memory[value];
                    if ((data & 1) > 0) {
                        result = (byte) (((data & 255) >>> 1) + (flagCarry ? 128 : 0));
                        flagCarry = true;
                    } else {
                        result = (byte) (((data & 255) >>> 1) + (flagCarry ? 128 : 0));
                        flagCarry = false;
                    }
                    flagZero = result == 0;
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 31:
                    if ((regA & 1) > 0) {
                        regA = (regA >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = true;
                    } else {
                        regA = (regA >>> 1) + (flagCarry ? 128 : 0);
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    break;
                // Shifts left with bit 7 into carry and 0 into bit 0: 200 becomes 144 with carry
                // set.
                case 32:
                    if (regB >= 128) {
                        regB = regB + regB - 256;
                        flagCarry = true;
                    } else {
                        regB = regB + regB;
                        flagCarry = false;
                    }
                    flagZero = regB == 0;
                    break;
                case 33:
                    if (regC >= 128) {
                        regC = regC + regC - 256;
                        flagCarry = true;
                    } else {
                        regC = regC + regC;
                        flagCarry = false;
                    }
                    flagZero = regC == 0;
                    break;
                case 34:
                    if (regD >= 128) {
                        regD = regD + regD - 256;
                        flagCarry = true;
                    } else {
                        regD = regD + regD;
                        flagCarry = false;
                    }
                    flagZero = regD == 0;
                    break;
                case 35:
                    if (regE >= 128) {
                        regE = regE + regE - 256;
                        flagCarry = true;
                    } else {
                        regE = regE + regE;
                        flagCarry = false;
                    }
                    flagZero = regE == 0;
                    break;
                case 36:
                    if (regH >= 128) {
                        regH = regH + regH - 256;
                        flagCarry = true;
                    } else {
                        regH = regH + regH;
                        flagCarry = false;
                    }
                    flagZero = regH == 0;
                    break;
                case 37:
                    if (regL >= 128) {
                        regL = regL + regL - 256;
                        flagCarry = true;
                    } else {
                        regL = regL + regL;
                        flagCarry = false;
                    }
                    flagZero = regL == 0;
                    break;
                // Carry is the sign of the byte, that is bit 7; the byte cast wraps the doubled
                // value.
                case 38:
                    value = regL + (regH << 8);
                    data = memory[value];
                    flagCarry = data < 0;
                    result = (byte) (data + data);
                    flagZero = result == 0;
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 39:
                    if (regA >= 128) {
                        regA = regA + regA - 256;
                        flagCarry = true;
                    } else {
                        regA = regA + regA;
                        flagCarry = false;
                    }
                    flagZero = regA == 0;
                    break;
                // Arithmetic shift right keeps bit 7: 129 becomes 128 + 64 = 192 with carry set.
                case 40:
                    flagCarry = (regB & 1) > 0;
                    regB = (regB & 128) + (regB >>> 1);
                    flagZero = regB == 0;
                    break;
                case 41:
                    flagCarry = (regC & 1) > 0;
                    regC = (regC & 128) + (regC >>> 1);
                    flagZero = regC == 0;
                    break;
                case 42:
                    flagCarry = (regD & 1) > 0;
                    regD = (regD & 128) + (regD >>> 1);
                    flagZero = regD == 0;
                    break;
                case 43:
                    flagCarry = (regE & 1) > 0;
                    regE = (regE & 128) + (regE >>> 1);
                    flagZero = regE == 0;
                    break;
                case 44:
                    flagCarry = (regH & 1) > 0;
                    regH = (regH & 128) + (regH >>> 1);
                    flagZero = regH == 0;
                    break;
                case 45:
                    flagCarry = (regL & 1) > 0;
                    regL = (regL & 128) + (regL >>> 1);
                    flagZero = regL == 0;
                    break;
                // data >>> 1 on the sign-extended int leaves a copy of bit 7 in bit 7 after the
                // cast: -128 gives 0x7FFFFFC0, which casts to -64, unsigned 192.
                case 46:
                    value = regL + (regH << 8);
                    data = memory[value];
                    flagCarry = (data & 1) > 0;
                    result = (byte) (data >>> 1);
                    flagZero = result == 0;
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 47:
                    flagCarry = (regA & 1) > 0;
                    regA = (regA & 128) + (regA >>> 1);
                    flagZero = regA == 0;
                    break;
                case 48:
                    // SWAP
                    regB = (regB >>> 4) + ((regB & 15) << 4);
                    flagCarry = false;
                    flagZero = regB == 0;
                    break;
                case 49:
                    regC = (regC >>> 4) + ((regC & 15) << 4);
                    flagCarry = false;
                    flagZero = regC == 0;
                    break;
                case 50:
                    regD = (regD >>> 4) + ((regD & 15) << 4);
                    flagCarry = false;
                    flagZero = regD == 0;
                    break;
                case 51:
                    regE = (regE >>> 4) + ((regE & 15) << 4);
                    flagCarry = false;
                    flagZero = regE == 0;
                    break;
                case 52:
                    regH = (regH >>> 4) + ((regH & 15) << 4);
                    flagCarry = false;
                    flagZero = regH == 0;
                    break;
                case 53:
                    regL = (regL >>> 4) + ((regL & 15) << 4);
                    flagCarry = false;
                    flagZero = regL == 0;
                    break;
                // Masks split the byte into halves before the swap, so sign extension plays no
                // part.
                case 54:
                    value = regL + (regH << 8);
                    data = memory[value];
                    result = (byte) (((data & 240) >>> 4) + ((data & 15) << 4));
                    flagCarry = false;
                    flagZero = result == 0;
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 55:
                    regA = (regA >>> 4) + ((regA & 15) << 4);
                    flagCarry = false;
                    flagZero = regA == 0;
                    break;
                // Logical shift right: 0 enters bit 7 and bit 0 becomes carry.
                case 56:
                    flagCarry = (regB & 1) > 0;
                    regB = regB >>> 1;
                    flagZero = regB == 0;
                    break;
                case 57:
                    flagCarry = (regC & 1) > 0;
                    regC = regC >>> 1;
                    flagZero = regC == 0;
                    break;
                case 58:
                    flagCarry = (regD & 1) > 0;
                    regD = regD >>> 1;
                    flagZero = regD == 0;
                    break;
                case 59:
                    flagCarry = (regE & 1) > 0;
                    regE = regE >>> 1;
                    flagZero = regE == 0;
                    break;
                case 60:
                    flagCarry = (regH & 1) > 0;
                    regH = regH >>> 1;
                    flagZero = regH == 0;
                    break;
                case 61:
                    flagCarry = (regL & 1) > 0;
                    regL = regL >>> 1;
                    flagZero = regL == 0;
                    break;
                // The byte is made unsigned first, so the stored result has bit 7 clear.
                case 62:
                    value = regL + (regH << 8);
                    data = memory[value];
                    flagCarry = (data & 1) > 0;
                    result = (byte) ((data & 255) >>> 1);
                    flagZero = result == 0;
                    writeMemory(value, result);
                    cycleCount += 2;
                    break;
                case 63:
                    flagCarry = (regA & 1) > 0;
                    regA = regA >>> 1;
                    flagZero = regA == 0;
                    break;
                }
            } else {
                // BIT: test a bit of a register
                int bitMask = 1 << (opcode >>> 3) - 8;
                int operand = opcode & 7;
                if (operand < 4) {
                    if (operand < 2) {
                        if (operand == 0) {
                            flagZero = (regB & bitMask) == 0;
                        } else {
                            flagZero = (regC & bitMask) == 0;
                        }
                    } else {
                        if (operand == 2) {
                            flagZero = (regD & bitMask) == 0;
                        } else {
                            flagZero = (regE & bitMask) == 0;
                        }
                    }
                } else {
                    if (operand < 6) {
                        if (operand == 4) {
                            flagZero = (regH & bitMask) == 0;
                        } else {
                            flagZero = (regL & bitMask) == 0;
                        }
                    } else {
                        // The memory form reads HL by the bank rule, so ROM bytes can be tested
                        // too, at one extra cycle.
                        if (operand == 6) {
                            value = regL + (regH << 8);
                            flagZero = ((value >= 16384 && value < 32768 ? romData[romBankOffset
                                    + value]
                                    : memory[value]) & bitMask) == 0;
                            cycleCount++;
                        } else {
                            flagZero = (regA & bitMask) == 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders one line into screenBuffer: the background from its cached strip, the window over
     * it, then sprites over both. Nothing is drawn when bit 7 of 65344 is clear, so that line
     * keeps its previous contents.
     */
    private static void renderScanline(int lineNumber) {
        int currentLcdc = memory[65344] & 255;
        if (currentLcdc >= 128) {// lcd is powered up
            if ((currentLcdc & 1) > 0) {
                // bg display is enabled
                int scrollX = memory[65347] & 255;
                // The vertical position is 65346 plus the line, wrapped at 256. scrollX holds the
                // horizontal position from 65347.
                int line = (memory[65346] & 255) + lineNumber;
                if (line >= 256) {
                    line -= 256;
                }
                // row is the map's tile row, 0..31. The strip is rebuilt only when row differs
                // from bgLastRow, so the eight lines of one tile row share one build.
                int row = line >>> 3;
                if (row != bgLastRow) {
                    // Bit 3 of 65344 chooses the 32 by 32 map at 38912 or at 39936.
                    int mapLocation = (currentLcdc & 8) == 0 ? 38912 : 39936;
                    bgLastRow = row;
                    // With bit 4 clear, tile numbers below 128 move to 256 and up: number 5
                    // becomes tile 261 at 32768 + 261 * 16 = 36944, while 128 to 255 keep their
                    // place.
                    int tileOffset = (currentLcdc & 16) == 0 ? 1 : 0;
                    int columnStart = row * 32;
                    // The first tile column is scrollX / 8 within the row; the fine offset,
                    // scrollX & 7, is applied when copying to the screen.
                    int column = columnStart + (scrollX >>> 3);
                    int end = columnStart + 32;
                    // 21 tiles cover 160 pixels plus up to 7 pixels of fine scroll.
                    for (int p = 0; p < 21; p++) {
                        int tile = memory[mapLocation + column++] & 255;
                        if (tileOffset != 0 && tile < 128) {
                            tile += 256;
                        }
                        decodeTile(tile);
                        // Each of the tile's eight 8-pixel rows goes to the matching 168-pixel
                        // strip row at column p * 8.
                        int start = tile << 6;
                        int dest = p << 3;
                        for (int k = 0; k < 8; k++) {
                            System.arraycopy(tileCache, start + (k << 3),
                                    backgroundStrip, dest, 8);
                            dest += 21 << 3;
                        }
                        // The row wraps after its 32nd column: scrollX 248 starts at column 31,
                        // and the next tile is column 0.
                        if (column == end) {
                            column -= 32;
                        }
                    }
                }
                System
                        .arraycopy(backgroundStrip, (scrollX & 7)
                                + ((line & 7) * 21 << 3), screenBuffer,
                                (lineNumber << 7) + (lineNumber << 5), 160);
            }
            if ((currentLcdc & 32) > 0) {// window enabled
                int windowX = (memory[65355] & 255) - 7;
                int windowY = lineNumber - (memory[65354] & 255);
                if (windowY >= 0 && windowX < 160) {
                    // window is visible in this line
                    int row = windowY >>> 3;
                    if (row != windowLastRow) {
                        int mapLocation = (currentLcdc & 64) == 0 ? 38912
                                : 39936;
                        windowLastRow = row;
                        int tileOffset = (currentLcdc & 16) == 0 ? 1 : 0;
                        // The window always starts at map column 0 of its row, and bit 6 of 65344
                        // chooses its map.
                        int column = row * 32;
                        int end = column + 32;
                        for (int p = 0; p < 21; p++) {
                            int tile = memory[mapLocation + column++] & 255;
                            if (tileOffset != 0 && tile < 128) {
                                tile += 256;
                            }
                            decodeTile(tile);
                            int start = tile << 6;
                            int dest = p << 3;
                            for (int k = 0; k < 8; k++) {
                                System.arraycopy(tileCache, start + (k << 3),
                                        windowStrip, dest, 8);
                                dest += 21 << 3;
                            }
                            if (column == end) {
                                column -= 32;
                            }
                        }
                    }
                    // A left edge of -4 copies 160 pixels starting 4 into the strip row; a left
                    // edge of 80 copies 80 pixels from the start of the row to screen x 80.
                    if (windowX < 0) {
                        System.arraycopy(windowStrip, ((windowY & 7) << 3)
                                * 21 - windowX, screenBuffer, (lineNumber << 7)
                                + (lineNumber << 5), 160);
                    } else {
                        System.arraycopy(windowStrip, ((windowY & 7) << 3)
                                * 21, screenBuffer, (lineNumber << 7)
                                + (lineNumber << 5) + windowX, 160 - windowX);
                    }
                }
            }
            if ((currentLcdc & 2) > 0) {// sprites enabled
                // 40 entries of 4 bytes from 65024: Y, X, tile number and flags. Later entries
                // overwrite earlier ones where they overlap.
                for (int i = 0; i < 40; i++) { // 40 sprites
                    int offset = 65024 + i * 4;
                    int spriteY = memory[offset] & 255;
                    // A rough range test on the stored Y, which is 16 more than the top line;
                    // drawSpriteRow checks each row exactly.
                    if (spriteY >= lineNumber && spriteY < lineNumber + 16) {
                        // sprite may be visible on this line
                        int spriteX = memory[offset + 1] & 255;
                        // X is stored 8 more than the left edge, so 0 and 168 or more are skipped.
                        if (spriteX > 0 && spriteX < 168) {
                            byte flags = memory[offset + 3];
                            boolean isFlipped = (flags & 64) > 0;
                            int spriteTile = memory[offset + 2] & 255;
                            // Bit 2 of 65344 selects 8 by 16 sprites. The even tile forms the
                            // upper half and the odd tile the lower; with vertical flip the odd
                            // tile goes on top.
                            if ((currentLcdc & 4) > 0) {
                                // 8x16 sprite
                                if (isFlipped) {
                                    drawSpriteRow(spriteTile | 1, spriteX,
                                            spriteY, flags);
                                    drawSpriteRow(spriteTile & 254, spriteX,
                                            spriteY + 8, flags);
                                } else {
                                    drawSpriteRow(spriteTile | 1, spriteX,
                                            spriteY + 8, flags);
                                    drawSpriteRow(spriteTile & 254, spriteX,
                                            spriteY, flags);
                                }
                            } else {// 8x8 sprite
                                drawSpriteRow(spriteTile, spriteX, spriteY,
                                        flags);
                            }
                        }
                    }
                }
            }
        }
    }

    // Draws the row of a sprite that falls on the current scanline.
    private static void drawSpriteRow(int tile, int x, int y, int flags) {
        // Flag bit 4 selects paletteTables[0] or paletteTables[1].
        int palette = flags >>> 4 & 1;
        boolean isHorizontallyFlipped = (flags & 32) > 0;
        boolean isVerticallyFlipped = (flags & 64) > 0;
        // flags arrives sign-extended from the byte, so bit 7 (behind the background) shows as a
        // negative value; such pixels only replace screen pixels still equal to background color
        // 0.
        boolean isBehindBg = flags < 0;
        // Tiles are 16 bytes each from 32768, two bytes per pixel row.
        int tileSt = 32768 + tile * 16;
        int tileData1, tileData2;
        int lineSt;
        // Turns the stored Y and X into the top-left screen position: Y 16 and X 8 place the
        // sprite at 0, 0.
        y -= 16;
        x -= 8;
        for (int i = 0; i < 8; i++) {
            // With vertical flip, tile row i lands on screen line y + 7 - i.
            if (isVerticallyFlipped) {
                lineSt = y + (7 - i);
            } else {
                lineSt = y + i;
            }
            // Only the row whose screen line equals 65348 is drawn; other rows just move tileSt
            // past their two bytes.
            if (lineSt != (memory[65348] & 255)) {
                tileSt += 2;
                continue;
            }
            // The bytes are sign-extended into ints, but at most seven right shifts are used, so
            // only their original low eight bits ever reach bit 0.
            tileData1 = memory[tileSt];
            tileData2 = memory[tileSt + 1];
            lineSt = lineSt * 160;
            // Bit 0 is the rightmost pixel, so j runs down from 7 and reads bit 0 first, for
            // column x + 7, or column x when flipped horizontally.
            for (int j = 7; j >= 0; j--) {
                int posX;
                if (isHorizontallyFlipped) {
                    posX = x + (7 - j);
                } else {
                    posX = x + j;
                }
                // Pixels outside 0..159 are clipped. Behind-background pixels also need the
                // current screen pixel to still be background color 0.
                if (posX >= 0
                        && posX < 160
                        && (!isBehindBg || screenBuffer[lineSt + posX] == currentPalette[0])) {
                    // Color 0 is transparent
                    if ((tileData1 & 1) == 1 || (tileData2 & 1) == 1) {
                        // The color index is bit 0 of the first byte plus twice bit 0 of the
                        // second: 1 and 1 give 3.
                        screenBuffer[lineSt + posX] = paletteTables[palette][(tileData1 & 1)
                                + ((tileData2 & 1) << 1)];
                    }
                }
                tileData1 = tileData1 >>> 1;
                tileData2 = tileData2 >>> 1;
            }
            // At most one row per call: the loop ends after the matching row is drawn.
            break;
        }
    }

    // Decodes a tile into tileCache with the current background palette,
    // if the tile data or the palette has changed.
    private static void decodeTile(int tile) {
        // tileData1 first serves as scratch for the palette value.
        int tileData1 = 0, tileData2 = 0;
        // Each 2-bit field of 65351, lowest first, maps a color index to a gray: -28 (hex E4) maps
        // indexes 0 to 3 to grays 0 to 3, white to black.
        if (lastPalette != memory[65351]) {// cache palette
            tileData1 = lastPalette = memory[65351];
            for (int i = 0; i < 4; i++) {
                currentPalette[i] = grayPalette[tileData1 & 3];
                tileData1 >>>= 2;
            }
        }
        // lastPalette now equals 65351, so a tile decoded under an older palette is decoded again.
        // At start tilePalette is all 0 while 65351 is -4, so each tile is decoded on its first
        // use.
        if (tilePalette[tile] != lastPalette) {// palette changed
            tilePalette[tile] = memory[65351];
            tileDirty[tile] = true;
        }
        if (tileDirty[tile] == true) {
            // Tile t starts at 32768 + 16t in memory and at 64t in tileCache; tile 261 starts at
            // 36944.
            int tileSt = 32768 + (tile << 4);
            int dest = tile << 6;
            for (int line = 0; line < 8; line++) {
                for (int i = 0; i < 8; i++) {
                    // (i & 7) == 0 holds only at i = 0, so each row fetches its two bytes once.
                    if ((i & 7) == 0) {
                        tileData1 = memory[tileSt];
                        tileData2 = memory[tileSt + 1];
                        tileSt += 2;
                    }
                    // Bit 7 of each byte is the leftmost pixel. The first byte gives bit 0 of the
                    // color index and the second bit 1, so 128 and 0 give index 1.
                    tileCache[dest + i] = currentPalette[((tileData1 & 128) >>> 7)
                            + ((tileData2 & 128) >>> 6)];
                    // Shifting left brings the next pixel into bit 7; higher bits are ignored by
                    // the 128 mask.
                    tileData1 = tileData1 << 1;
                    tileData2 = tileData2 << 1;
                }
                dest += 8;
            }
            tileDirty[tile] = false;
        }
    }

    // Clears buffers for garbage collection.
    private void clearBuffers() {
        // Drops only the arrays built by allocateBuffers; release also drops memory, romData and
        // saveStateBuffer.
        currentPalette = null;
        paletteTables = null;
        grayPalette = null;
        tileCache = null;
        screenBuffer = null;
        backgroundStrip = null;
        windowStrip = null;
        tileDirty = null;
        tilePalette = null;
    }

    // Allocates and initializes buffers.
    private void allocateBuffers() {
        currentPalette = new int[4];
        paletteTables = new int[2][4];
        grayPalette = new int[4];
        for (int i = 0; i < 4; i++) {
            // 65793 is 65536 + 256 + 1, so one level is copied into red, green and blue. Index 0
            // is 255 * 65793 = 16777215 (white), then levels 170 and 85 follow, and index 3 is 0
            // (black).
            grayPalette[i] = (3 - i) * 85 * 65793;
        }
        // 384 tiles * 64 pixels = 24576 entries and 160 * 144 = 23040; each strip holds 8 rows of
        // 168 pixels, 1344 entries.
        tileCache = new int[24576];
        screenBuffer = new int[23040];
        backgroundStrip = new int[1344];
        windowStrip = new int[1344];
        tileDirty = new boolean[384];
        tilePalette = new byte[384];
        for (int i = 0; i < 384; i++) {
            tileDirty[i] = false;
            tilePalette[i] = 0;
        }
    }

    // Reads the game title from the ROM header and draws the screen frame.
    private void showTitle() {
        // The title is read from memory 308..323, at most 16 bytes, ending early at a 0 byte; each
        // byte becomes one char.
        gameTitle = "";
        for (int i = 308; i <= 323; i++) {
            if (memory[i] == 0) {
                break;
            }
            gameTitle += (char) memory[i];
        }
        // Clears the whole 176 by 220 canvas before drawing the title, the soft key images and a
        // centred line of text at y 200.
        graphics.setColor(3289650);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.drawString(gameTitle, 10, 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(softKeyLeftImage, 0, 202, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(softKeyRightImage, 136, 202, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(8355711);
        // Centred by subtracting the string width from 176 and halving.
        graphics.drawString("www.gamesite.example", (176 - graphics.getFont().stringWidth("www.gamesite.example")) / 2,
                200, Graphics.TOP | Graphics.LEFT);
        // The frame stays around the game area; later drawing is clipped to the 160-pixel column.
        host.flushGraphics();
    }

    // Loads the images and draws the loading screen.
    private void drawLogo() {
        try {
            // All three images are loaded here; showTitle and drawMenuFrame draw them later.
            this.logoImage = Image.createImage("/b");
            this.softKeyLeftImage = Image.createImage("/m1");
            this.softKeyRightImage = Image.createImage("/m2");
        } catch (IOException e) {
        }
        // logoY must match the value in drawProgress, which draws the bar at the same height.
        int logoY = 110;
        graphics.setColor(3289650);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.fillRoundRect(10, 5, 156, 210, 20, 20);
        graphics.setColor(13421772);
        // This light panel spans y 15 to 135, so the progress bar at y 110 to 125 lies inside it.
        graphics.fillRect(20, 15, 136, logoY + 10);
        graphics.drawArc(20, logoY + 30, 50, 50, 0, 360);
        graphics.fillRect(24, logoY + 48, 43, 14);
        graphics.fillRect(38, logoY + 34, 14, 43);
        graphics.fillArc(131, logoY + 45, 20, 20, 0, 360);
        graphics.fillArc(106, logoY + 45, 20, 20, 0, 360);
        graphics.fillArc(77, 190, 10, 10, 0, 360);
        graphics.fillArc(97, 190, 10, 10, 0, 360);
        // Centred horizontally, 28 pixels from the top.
        graphics.drawImage(this.logoImage, (176 - logoImage.getWidth()) / 2, 28,
                Graphics.TOP | Graphics.LEFT);
        host.flushGraphics();
    }

    // Draws the loading progress bar.
    private void drawProgress(int value) {
        // Same height as in drawLogo; the frame rectangle is 126 by 15 from x 25.
        int logoY = 110;
        graphics.drawRect(25, logoY, 126, 15);
        // A value of 0 draws only the frame; partCount must be above 0 before any larger value is
        // passed. With partCount 10, each part adds about 12 pixels, reaching 121 at the end.
        if (value > 0) {
            // Shaded bar made of five 2px stripes
            for (int i = 0; i < 5; i++) {
                // Math.abs(i - 2) * 6710886 gives black for the middle stripe, 6710886 for the two
                // beside it, and 13421772, the panel color, for the outer two.
                graphics.setColor(Math.abs(i - 2) * 6710886);
                // Width is value * 121 / partCount: 5 of 10 parts give 60 pixels.
                graphics
                        .fillRect(27, (logoY + 3) + i * 2, value * 121 / partCount, 2);
            }
        }
        host.flushGraphics();
    }

    /**
     * While paused, the keys move through the menu and trigger save, load, keypad help, about or
     * quit. During play they set joypad bits. Nothing happens before initEmulator has finished.
     */
    public void onKeyPressed(int keyCode) {
        if (!initialized) {
            return;
        }
        if (!running) {
            // Handle menu
            switch (keyCode) {
            // The soft keys leave the menu at once; the menu picture stays until the next shown
            // frame covers the game area.
            case -7:
            case -6:
                resume();
                break;
            case -5:// select
                // menuState 0 means yes is highlighted in the quit prompt and is handed to
                // host.closeMenu; 1 means no and resumes play.
                if (menuState == 0) {
                    host.closeMenu();
                    break;
                } else if (menuState == 1) {
                    resume();
                    break;
                } else {
                    // option is the tab from bits 4 to 7.
                    int option = (menuState & 240) >>> 4;
                    if (option == 1) {// save game
                        // A save cursor of 0 means no slot list is shown yet, so the first select
                        // shows it with slot 1 highlighted. A later select saves to the
                        // highlighted slot, so cursor 2 saves slot index 1, and then updates its
                        // text.
                        int current = (menuState & 3840) >>> 8;
                        if (current == 0) {
                            menuState |= 256;
                            drawSaveSlots(0);
                        } else {
                            saveSlots[current - 1] = saveToSlot(current - 1);
                            drawSaveSlots(current - 1);
                        }
                    } else if (option == 2) {// load game
                        // The load tab works the same way with its cursor in bits 12 to 15, but a
                        // load resumes play at once. For an empty slot, loadSlot returns before
                        // touching any state, so play simply resumes.
                        int current = (menuState & 61440) >>> 12;
                        if (current == 0) {
                            menuState |= 4096;
                            drawSaveSlots(0);
                        } else {
                            loadSlot(current - 1, false);
                            resume();
                            break;
                        }
                    } else if (option == 3) {
                        drawKeypad();
                    } else if (option == 4) {
                        drawAbout();
                    }
                }
                // Shows the keypad, about or slot drawing made above.
                host.flushGraphics();
                break;
            case -4:// right
                // In the quit prompt, right moves the highlight from yes to no; otherwise it moves
                // to the next tab, up to 4. menuState & 255 clears both slot cursors, so any slot
                // list is closed.
                if (menuState == 0) {
                    menuState = 1;
                    drawQuitConfirm();
                    host.flushGraphics();
                } else {
                    if ((menuState & 240) < 64) {
                        menuState = menuState & 255;
                        menuState += 16;
                        drawMenuFrame();
                        drawMenuTabs();
                        host.flushGraphics();
                    }
                }
                break;
            case -3:// left
                if (menuState == 1) {
                    menuState = 0;
                    drawQuitConfirm();
                    host.flushGraphics();
                } else {
                    // Left mirrors right: from no to yes, or to the previous tab down to 1.
                    if ((menuState & 240) > 16) {
                        menuState = menuState & 255;
                        menuState -= 16;
                        drawMenuFrame();
                        drawMenuTabs();
                        host.flushGraphics();
                    }
                }
                break;
            case -2: {// down
                // Moves the save cursor from slot 1 or 2 to the next. drawSaveSlots takes a
                // 0-based index, so cursor 1 draws index 1 highlighted and then becomes 2.
                int current = (menuState & 3840) >>> 8;
                if (current > 0 && current < 3) {
                    drawSaveSlots(current);
                    menuState += 0x100;
                    host.flushGraphics();
                    break;
                }
                // Otherwise the load cursor is moved the same way.
                current = (menuState & 0xf000) >>> 12;
                if (current > 0 && current < 3) {
                    drawSaveSlots(current);
                    menuState += 0x1000;
                    host.flushGraphics();
                }
                break;
            }
            case -1: {// up
                // Moves a cursor of 2 or 3 back: cursor 3 draws index 1 highlighted and becomes 2.
                int current = (menuState & 3840) >>> 8;
                if (current > 1) {
                    drawSaveSlots(current - 2);
                    menuState -= 0x100;
                    host.flushGraphics();
                    break;
                }
                current = (menuState & 0xf000) >>> 12;
                if (current > 1) {
                    drawSaveSlots(current - 2);
                    menuState -= 0x1000;
                    host.flushGraphics();
                }
                break;
            }
            default:
                break;
            }
        } else {
            // Handle key presses when emulating
            switch (keyCode) {
            // Pauses and opens the quit prompt with no highlighted.
            case -7: // open the quit prompt
                pause();
                menuState = 1;
                drawMenuFrame();
                drawQuitConfirm();
                host.flushGraphics();
                break;
            // Pauses and opens the menu on tab 1. The slot texts are reset to "" so drawSaveSlots
            // reads fresh times, and elapsedMillis is taken now for a later save's play time.
            case -6: // open the menu
                pause();
                menuState = 16;
                saveSlots[0] = "";
                saveSlots[1] = "";
                saveSlots[2] = "";
                drawMenuFrame();
                drawMenuTabs();
                host.flushGraphics();
                elapsedMillis = System.currentTimeMillis() - lastTimeMillis;
                break;
            // During play each key sets one bit in directionKeys or buttonKeys and raises bit 4 of
            // 65295, the joypad request. Numeric keys arrive as their character codes 48 to 57,
            // with 42 for * and 35 for #; the negative codes are the keys the menu treats as
            // select and directions.
            case -5:
            case 42:
                directionKeys |= 8;
                memory[65295] |= 16;
                break;
            case -4:
            case 53:
            case 54:
                // Right, 5 and 6 set bit 0 of buttonKeys; left and 4 set bit 1, up, 1 and 2 set
                // bit 2, and down and 8 set bit 3.
                buttonKeys |= 1;
                memory[65295] |= 16;
                break;
            case -3:
            case 52:
                buttonKeys |= 2;
                memory[65295] |= 16;
                break;
            case -2:
            case 56:
                buttonKeys |= 8;
                memory[65295] |= 16;
                break;
            case -1:
            case 49:
            case 50:
                buttonKeys |= 4;
                memory[65295] |= 16;
                break;
            case 35:
                // # sets bit 0 of directionKeys, 9 bit 1, 7 bit 2, and select or * bit 3.
                directionKeys |= 1;
                memory[65295] |= 16;
                break;
            case 55:
                directionKeys |= 4;
                memory[65295] |= 16;
                break;
            case 57:
                directionKeys |= 2;
                memory[65295] |= 16;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Clears the bit that onKeyPressed set for the same key and again raises the joypad request.
     * Releases are ignored while emulating is false, that is before the CPU loop starts and while
     * paused.
     */
    public void onKeyReleased(int keyCode) {
        if (!emulating) {
            return;
        }

        switch (keyCode) {
        case -5:
        case 42:
            // Each mask keeps the other three bits: 7 clears bit 3, 14 bit 0, 13 bit 1 and 11 bit
            // 2.
            directionKeys &= 7;
            memory[65295] |= 16;
            break;
        case -4:
        case 53:
        case 54:
            buttonKeys &= 14;
            memory[65295] |= 16;
            break;
        case -3:
        case 52:
            buttonKeys &= 13;
            memory[65295] |= 16;
            break;
        case -2:
        case 56:
            buttonKeys &= 7;
            memory[65295] |= 16;
            break;
        case -1:
        case 49:
        case 50:
            buttonKeys &= 11;
            memory[65295] |= 16;
            break;
        case 35:
            directionKeys &= 14;
            memory[65295] |= 16;
            break;
        case 55:
            directionKeys &= 11;
            memory[65295] |= 16;
            break;
        case 57:
            directionKeys &= 13;
            memory[65295] |= 16;
            break;
        default:
            break;
        }
    }

    // Draws the menu background, hint text and an empty status line.
    private void drawMenuFrame() {
        // Covers the 160 by 144 game area in white with the logo and a hint line. The black band
        // at y 146 below it is where drawMenuTabs and drawQuitConfirm write.
        graphics.setColor(16777215);
        graphics.fillRect(screenX, 20, 160, 144);
        graphics.drawImage(logoImage, (176 - this.logoImage.getWidth()) / 2, 40,
                Graphics.TOP | Graphics.LEFT);
        graphics.setColor(8355711);
        graphics.setColor(10066329);
        graphics
                .drawString("请用方向和确定键操作", screenX, 118,
                        Graphics.TOP | Graphics.LEFT);
        // Clear status line
        graphics.setColor(0);
        graphics.fillRect(screenX, 146, 160, 18);
    }

    /**
     * Draws four tab labels at x offsets 5, 40, 75 and 110 in the band; the tab in bits 4 to 7 of
     * menuState is white and the others gray.
     */
    private void drawMenuTabs() {
        int option = (menuState & 240) >>> 4;
        if (option == 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8355711);
        }
        graphics.drawString("存档", screenX + 5, 146,
                Graphics.TOP | Graphics.LEFT);
        if (option == 2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8355711);
        }
        graphics.drawString("读档", screenX + 40, 146, Graphics.TOP
                | Graphics.LEFT);
        if (option == 3) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8355711);
        }
        graphics.drawString("键盘", screenX + 75, 146, Graphics.TOP
                | Graphics.LEFT);
        if (option == 4) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8355711);
        }
        graphics.drawString("关于", screenX + 110, 146, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Draws yes on the left, the question in the middle and no on the right; menuState 0 or 1
     * picks which answer is white.
     */
    private void drawQuitConfirm() {
        if (menuState == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8355711);
        }
        graphics.drawString("是", screenX + 5, 146, Graphics.TOP
                | Graphics.LEFT);
        graphics.setColor(8355711);
        graphics.drawString("退出游戏？", screenX + 40, 146, Graphics.TOP
                | Graphics.LEFT);
        if (menuState == 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8355711);
        }
        graphics.drawString("否", screenX + 132, 146, Graphics.TOP
                | Graphics.LEFT);
    }

    private void drawAbout() {
        graphics.setColor(16777215);
        graphics.fillRect(screenX, 20, 160, 126);
        graphics.setColor(0);
        int line = 20;
        graphics.drawString("MGB", screenX + 5, line, Graphics.TOP
                | Graphics.LEFT);
        line += 20;
        graphics.drawString("版本：" + Version.parts[0] + "." + Version.parts[1] + "."
                + Version.parts[2] + "." + Version.parts[3], screenX + 5, line,
                Graphics.TOP | Graphics.LEFT);
        line += 20;
        graphics.drawString("更多游戏下载请到", screenX + 5, line,
                Graphics.TOP | Graphics.LEFT);
        line += 20;
        graphics.drawString("www.gamesite.example", screenX + 5, line, Graphics.TOP
                | Graphics.LEFT);
        line += 20;
        graphics.drawString("MGB 让你在JAVA手机上", screenX + 5, line,
                Graphics.TOP | Graphics.LEFT);
        line += 20;
        graphics.drawString("享受专业级的GB游戏！", screenX + 5, line,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A 3 × 4 grid of 30 × 20 cells with key labels around it; gridX and gridY are the grid's
     * offset.
     */
    private void drawKeypad() {
        int gridX = 35;
        int gridY = 22;
        graphics.setColor(16777215);
        graphics.fillRect(screenX, 20, 160, 126);
        graphics.setColor(8355711);
        // draw 3x4 matrix
        for (int i = 0; i < 12; i++) {
            // Cell i sits in column i % 3 and row i / 3, so i = 4 is 30 right and 20 down from the
            // grid corner.
            graphics.drawRect(screenX + gridX + i % 3 * 30, 20 + gridY + i / 3
                    * 20, 30, 20);
        }
        graphics.setColor(0);
        // Digits 1 to 9 fill the first three rows in reading order, 10 pixels into each cell.
        for (int i = 1; i < 10; i++) {
            graphics.drawString(i + "", screenX + gridX + 10 + (i - 1) % 3 * 30,
                    20 + gridY + (i - 1) / 3 * 20,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString("*", screenX + gridX + 10, gridY + 80,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString("#", screenX + gridX + 70, gridY + 80,
                Graphics.TOP | Graphics.LEFT);
        // draw the key labels
        graphics.drawLine(screenX + gridX + 45, gridY + 23, screenX
                + gridX + 45, gridY + 14);
        // Short lines link the direction, select, start, A and B labels to their cells in the
        // grid.
        graphics.drawString("上", screenX + gridX + 35, gridY - 5,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 45, gridY + 80 - 3, screenX
                + gridX + 45, gridY + 106);
        graphics.drawString("下", screenX + gridX + 35, gridY + 104,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 3, gridY + 50, screenX
                + gridX - 6, gridY + 50);
        graphics.drawString("左", screenX + gridX - 25, gridY + 40,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 45, gridY + 40, screenX
                + gridX + 45, gridY + 43);
        graphics.drawLine(screenX + gridX + 75, gridY + 40, screenX
                + gridX + 75, gridY + 43);
        graphics.drawLine(screenX + gridX + 45, gridY + 40, screenX
                + gridX + 96, gridY + 40);
        graphics.drawString("右", screenX + gridX + 98, gridY + 33,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 3, gridY + 70, screenX
                + gridX - 6, gridY + 70);
        graphics.drawString("选择", screenX + gridX - 35, gridY + 60,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 3, gridY + 90,
                screenX + gridX - 6, gridY + 90);
        graphics.drawString("开始", screenX + gridX - 35, gridY + 80,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 87, gridY + 70,
                screenX + gridX + 96, gridY + 70);
        graphics.drawString("A", screenX + gridX + 98, gridY + 60,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(screenX + gridX + 87, gridY + 90,
                screenX + gridX + 96, gridY + 90);
        graphics.drawString("B", screenX + gridX + 98, gridY + 80,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraws the three slot rows 22 pixels apart, with a black bar behind the 0-based row current
     * and its text in white.
     */
    private void drawSaveSlots(int current) {
        graphics.setColor(16777215);
        graphics.fillRect(screenX, 20, 160, 126);
        graphics.setColor(0);
        graphics.fillRect(screenX + 5, 25 + current * 22, 150, 20);
        for (int i = 0; i < 3; i++) {
            if (i == current) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(10066329);
            }
            // The comparison is by reference. It works because empty texts are the "" literal,
            // which Java interns, both here and in loadSlot. A slot still at "" is read from the
            // store, and if it stays "" the slot has no record.
            if (saveSlots[i] == "")
                saveSlots[i] = loadSlot(i, true);
            // An empty slot shows its number, i + 1, instead of a time.
            if (saveSlots[i] == "")// 此槽无档
                graphics.drawString("纪 录 " + (i + 1) + " (无)", screenX + 10, 24
                        + i * 22, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawString(saveSlots[i], screenX + 10, 24 + i * 22,
                        Graphics.TOP | Graphics.LEFT);
        }
    }
}
