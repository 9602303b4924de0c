package club.cyvenix.mobile.android.objects;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Reads a container file whose header holds title, artist, duration, artwork and one descriptor
 * byte per audio frame, then serves frames rebuilt from those descriptors plus the payload bytes
 * that follow in the file.
 */
public class CyveNixStream extends FileInputStream {
	
	private byte[] frames;
	private String title;
	private String artist;
	private short duration;
	private int framePos;
	private byte[] art;
	private int headerLength;
	private int payloadSize;
	private int servedBytes;
	private boolean passthrough;
	private byte[] carry;
	
	/**
	 * Only the high nibble of the descriptor byte is used; nibble 0xF returns -1 and free format
	 * returns 0, which nextFrame both treat as an unusable descriptor: no frame length follows.
	 */
	private int bitrateForIndex(int descriptor) {
		if(((descriptor >> 4) ^  0x0F) == 0) {
			return -1; /* Bad */
		}
		
		if(((descriptor >> 4) ^  0x0) == 0) return 0; /* 0000 ->     free format */
		if(((descriptor >> 4) ^  0x1) == 0) return 32; /* 0001 ->   32 Kilobits/sec */
		if(((descriptor >> 4) ^  0x2) == 0) return 40; /* 0010 ->   40 Kilobits/sec */
		if(((descriptor >> 4) ^  0x3) == 0) return 48; /* 0011 ->   48 Kilobits/sec */
		if(((descriptor >> 4) ^  0x4) == 0) return 56; /* 0100 ->   56 Kilobits/sec */
		if(((descriptor >> 4) ^  0x5) == 0) return 64; /* 0101 ->   64 Kilobits/sec */
		if(((descriptor >> 4) ^  0x6) == 0) return 80; /* 0110 ->   80 Kilobits/sec */
		if(((descriptor >> 4) ^  0x7) == 0) return 96; /* 0111 ->   96 Kilobits/sec */
		if(((descriptor >> 4) ^  0x8) == 0) return 112; /* 1000 ->  112 Kilobits/sec */
		if(((descriptor >> 4) ^  0x9) == 0) return 128; /* 1001 ->  128 Kilobits/sec */
		if(((descriptor >> 4) ^  0xA) == 0) return 160; /* 1010 ->  160 Kilobits/sec */
		if(((descriptor >> 4) ^  0xB) == 0) return 192; /* 1011 ->  192 Kilobits/sec */
		if(((descriptor >> 4) ^  0xC) == 0) return 224; /* 1100 ->  224 Kilobits/sec */
		if(((descriptor >> 4) ^  0xD) == 0) return 256; /* 1101 ->  256 Kilobits/sec */
		if(((descriptor >> 4) ^  0xE) == 0) return 320; /* 1110 ->  320 Kilobits/sec */
		
		return -1; /* Bad */	
	}
	
	/**
	 * Output size is the body bytes left after the parsed header plus 4 rebuilt header bytes per
	 * frame, since each frame takes only length-4 bytes from the file. E.g. 9,000 body bytes and
	 * 20 frames give 9,080.
	 */
	public int estimateSize() {
		return payloadSize+(frames.length*4);
	}
	
	public void saveArt(File file) {
		
		if(file != null) {
			try {
				file.createNewFile();
				
				OutputStream fos = new FileOutputStream(file);
				try {
					fos.write(art, 0, art.length);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int available() {
		// Counts down as nextFrame serves frames; skipping frames in the second constructor also
		// lowers it.
		return estimateSize()-servedBytes;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public short getDuration() {
		return duration;
	}
	
	/**
	 * Builds the next frame: a 4-byte header made from one descriptor byte, then length-4 payload
	 * bytes read from the file. Returns null when the descriptors run out or the bitrate nibble is
	 * invalid or free format.
	 */
	public byte[] nextFrame() throws IOException {
		if(framePos >= frames.length) {
			return null;
		}
		
		/* Read the header */
		int header = frames[framePos] & 0xFF;
		// Advanced before validation, so a bad descriptor is consumed and the next call moves on
		// to the following one.
		framePos++;
		
		/* Get the bitrate info */
		int bitrate = bitrateForIndex(header);
		/* Check error */
		if(bitrate <= 0) {
			return null;
		}
		
		/* Check if we need padding */
		boolean needPadding = ((header >> 3) & 0x01) == 0x01;
		/* Check if protection exists */
		boolean hasProtection = ((header >> 2) & 0x01) == 0x01;
		
		int paddingLength = 0;
		if(needPadding) {
			paddingLength = 1;
		}
		
		/* Frame length */
		int length = (144*1000*bitrate)/44100;
		// E.g. bitrate 128: 144*1000*128/44100 = 417 after integer division, and 418 with padding.
		length += paddingLength;
		
		/* Our frame byte array */
		byte[] frame = new byte[length];
		
		/* This are the constants */
		frame[0] = (byte) 0xFF;
		// Bytes 0 and 1 are the same for every frame; only bytes 2 and 3 depend on the descriptor.
		// The array starts zeroed, so each ^= below just sets bits.
		frame[1] = (byte) 0xFB;

		/* Set the padding */
		if(paddingLength > 0) {
			frame[2] ^= 0x02;
		}
		
		/* Set the bitrate index */
		frame[2] ^= (header & 0xF0);
		
		/* Set the protection */
		if(hasProtection) {
			frame[3] ^= 0x40;
		}
		
		/* Set the frequency index */
		frame[3] ^= (((header & 0x03) << 4));
		
		/* Read */
		super.read(frame, 4, length-4);
		
		// Any pending carry is dropped here and counted as served. read() clears carry before it
		// calls this, so this only matters for direct calls.
		if(carry != null) {
			servedBytes += carry.length;
		}
		carry = null;
		
		servedBytes += frame.length;
		return frame;
	}
	
	/**
	 * Header fields are read in this exact order. headerLength tracks every header byte so that
	 * payloadSize can be worked out at the end.
	 */
	public CyveNixStream(File file) throws IOException {
		super(file);
		
		payloadSize = 0;
		servedBytes = 0;
		// The DataInputStream below reads through this object's own read overrides, so they must
		// pass raw file bytes until the header is parsed.
		passthrough = true;
		
		carry = null;
		framePos = 0;
		headerLength = 0;
		DataInputStream dis = new DataInputStream(this);
		
		/* Marker byte array */
		byte[] marker = new byte[5];
		headerLength += marker.length;
		dis.read(marker, 0, marker.length);
		String markerText = new String(marker, "UTF-8");
		
		/* Check marker correctness */
		if(markerText.compareTo("ORCSF")!=0) {
			close();
			throw new IOException("This is not an offline radio file!");
		}
		
		/* Version */
		byte[] version = new byte[4];
		headerLength += version.length;
		dis.read(version, 0, version.length);
		String versionText = new String(version, "UTF-8");
		
		/* Check version feasibility */
		if(versionText.length() > 0) {
			if("V100".compareTo(versionText)!=0) {
				close();
				throw new IOException("This is not a suitable offline radio file!");
			}
		}
		
		/* Title size */
		byte titleSize = dis.readByte();
		if(titleSize < 0) {
			close();
			throw new IOException("This is not a suitable offline radio file!");
		}
		// The length is a signed byte, so titles longer than 127 bytes cannot be stored; +1 counts
		// the length byte itself.
		headerLength += titleSize+1;
		
		/* Read the title */
		byte[] titleArray = new byte[titleSize];
		dis.read(titleArray, 0, titleArray.length);
		title = new String(titleArray, "UTF-8");
		
		/* Artist size */
		byte artistSize = dis.readByte();
		if(artistSize < 0) {
			close();
			throw new IOException("This is not a suitable offline radio file!");
		}
		// Same 127-byte limit as the title; +1 counts the length byte.
		headerLength += artistSize+1;
		
		/* Read the artist */
		byte[] artistArray = new byte[artistSize];
		dis.read(artistArray, 0, artistArray.length);
		artist = new String(artistArray, "UTF-8");
		
		/* Read the duration */
		duration = Short.reverseBytes(dis.readShort());
		headerLength += 2;
		
		/* Read the image size */
		int imageSize = Integer.reverseBytes(dis.readInt());
		// The artwork must fit in what remains after the 4-byte size field, so a corrupt size
		// cannot cause a huge allocation.
		if(imageSize < 0 || imageSize > file.length()-headerLength-4) {
			close();
			throw new IOException("This is not a suitable offline radio file!");
		}
		headerLength += imageSize+4;
		
		/* Read the image */
		art = new byte[imageSize];
		dis.read(art, 0, art.length);
		
		/* Skip 4 bytes */
		super.skip(4);
		headerLength += 4;
		
		/* Read the frame size */
		short frameSize = Short.reverseBytes(dis.readShort());
		// One descriptor byte per frame, so at most 32,767 frames.
		if(frameSize < 0) {
			close();
			throw new IOException("This is not a suitable offline radio file!");
		}
		headerLength += frameSize+2;
		
		/* Read the frames */
		frames = new byte[frameSize];
		dis.read(frames, 0, frames.length);
		
		/* Skip 4 bytes */
		super.skip(4);
		headerLength += 4;
		
		// Bytes left after the header: the frame payloads that estimateSize adds to.
		payloadSize = (int) file.length()-headerLength;
		
		/* Header parsed, frames are served from now on */
		passthrough = false;
	}

	/**
	 * Positions the stream at the frame that should be playing now, given when the track started.
	 * If the track has already ended, nothing is served.
	 */
	public CyveNixStream(File file, Date startTime) throws IOException {
		this(file);

		/* Fix timezone */
		startTime.convertToIstanbul();
		
		/* Current time */
		Date now = new Date(startTime);
		now = now.truncateToDay();
		now.setTimeOfDayToNow();
		
		/* Proceede if the file is currently playing */
		long sinceStart = now.getValue().getTime()-startTime.getValue().getTime();
		
		// duration is promoted to int, so duration*1000 cannot overflow even at 32,767 seconds. A
		// start time in the future gives a negative sinceStart, and no frames are skipped.
		if(sinceStart < (duration*1000)) {
			
			// Milliseconds per frame. E.g. 300 s over 11,484 frames is about 26.1 ms, so 60 s in
			// skips about 2,297 frames. With no frames the value is infinite and nothing is
			// skipped.
			float msPerFrame = (float)(duration*1000)/(float)frames.length;
			int framesToSkip = (int)(sinceStart/msPerFrame);
			/* Skip the frames */
			for(int i=0; i<framesToSkip; i++) {
				// Skipping goes through nextFrame, so it reads the payloads from the file and
				// counts them as served.
				nextFrame();
			}
			
		} else {
			// Counted as served too, so available() reports nothing left.
			framePos = frames.length;
			servedBytes = estimateSize();
		}
	}

	@Override
	public FileChannel getChannel() {
		// No channel is exposed; a channel would read the raw file rather than rebuilt frames.
		return null;
	}

	@Override
	public void mark(int readlimit) {}

	/**
	 * The position cannot be rewound: mark is ignored and reset throws.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		// -1 at the end of the stream, as for any input stream.
		return read(buffer, 0, buffer.length) > 0 ? buffer[0] & 0xFF : -1;
	}

	/**
	 * Only the three-argument read is supported.
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		throw new IOException("This function is out of support!");
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		// Header parsing in the constructor goes through here while passthrough is set.
		if(passthrough) {
			byteCount = super.read(buffer, offset, byteCount);
		} else {
			
			/* Room is byteCount bytes from the offset */
			
			int returnCount = 0;
			int overflow = 0;
			
			/* Read the carrying bytes */
			if(carry != null) {
				// Bytes left over from a frame split by the previous call go out first. They go
				// whole if they fit; otherwise the remainder is kept as a shorter carry.
				if(byteCount-carry.length >= 0) {
					/* Append to buffer */
					System.arraycopy(carry, 0, buffer, offset, carry.length);
					offset += carry.length;
					byteCount -= carry.length;
					returnCount = carry.length;
					carry = null;
				} else {
					/* Append some */
					System.arraycopy(carry, 0, buffer, offset, byteCount);
					offset += byteCount;
					byte[] tmpArray = new byte[carry.length-byteCount];
					System.arraycopy(carry, byteCount, tmpArray, 0, carry.length-byteCount);
					carry = new byte[tmpArray.length];
					System.arraycopy(tmpArray, 0, carry, 0, tmpArray.length);
					returnCount = byteCount;
					byteCount = 0;
				}
				// The carried bytes were taken back from the served count when they were split off.
				servedBytes += returnCount;
			}
			
			if(byteCount > 0) {
				/* Fill the rest of the buffer with frames */
				while(framePos < frames.length) {
					byte[] newFrame = nextFrame();
					
					// A null here means an invalid descriptor that was already consumed, so the
					// loop continues with the next one.
					if(newFrame != null) {
						returnCount += newFrame.length;
						
						/* Check if buffer crosses */
						if(byteCount-newFrame.length >= 0) {
							System.arraycopy(newFrame, 0, buffer, offset, newFrame.length);
							offset += newFrame.length;
							byteCount -= newFrame.length;
							continue;
						} else {
							/* Append some */
							System.arraycopy(newFrame, 0, buffer, offset, byteCount);
							offset += byteCount;
							
							// The part that did not fit is kept for the next read, so a frame is
							// not lost at a buffer boundary.
							carry = new byte[newFrame.length-byteCount];
							System.arraycopy(newFrame, byteCount, carry, 0, carry.length);
							
							/* We're done here */
							overflow = newFrame.length - byteCount;
							returnCount -= overflow;
							break;
						}
					}
				}
			}
			
			/* Frames count themselves as served, take back the carried part */
			servedBytes -= overflow;
			// This is -1 when there was room but carry and frames are both used up, and skip()
			// stops on that.
			byteCount = (returnCount == 0 && byteCount > 0) ? -1 : returnCount;
		}
		
		/* Return */
		return byteCount;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("This function is out of support!");
	}

	@Override
	public long skip(long byteCount) throws IOException {
		/* Just read certain amount of bytes */
		int skipped = 0;
		// Skips by reading rebuilt output in chunks of at most 8,192 bytes, so the count is in
		// served bytes, not file bytes.
		while(byteCount > 0) {
			byte[] buffer = new byte[Math.min((int)byteCount, 8192)];
			int read = read(buffer, 0, buffer.length);
			if(read <= 0) {
				break;
			}
			byteCount -= read;
			skipped += read;
		}
		return skipped;
	}
}
