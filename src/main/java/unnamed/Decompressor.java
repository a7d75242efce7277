/*
 * decompress makes a fresh instance for each call and checks the two-byte zlib header. It then
 * reads deflate blocks until one has its last-block bit set, sending each block to stored, to
 * codes with the fixed tables, or to dynamic. Every block reads through the shared bit reader (in,
 * pos, bitBuf, bitCount) and appends to the growing out buffer through put. After the last block
 * the Adler-32 of the output is compared with the four trailer bytes, and a copy trimmed to outLen
 * is returned.
 */
package unnamed;

/**
 * Inflates a zlib stream (RFC 1950/1951) in plain Java, as CLDC has no java.util.zip. A truncated
 * or corrupt payload throws.
 */
final class Decompressor {
	/**
	 * Length symbols 257-285 index these tables after subtracting 257: the length is the base plus
	 * that many extra bits, e.g. symbol 265 gives 11 plus one bit, so 11 or 12.
	 */
	private static final short[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
	private static final short[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	/**
	 * Distance symbols 0-29 work the same way, e.g. symbol 4 gives 5 plus one extra bit, so 5 or 6
	 * bytes back.
	 */
	private static final short[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
	private static final short[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
	/**
	 * Order in which a dynamic block lists the 3-bit lengths of the 19 code-length symbols.
	 */
	private static final byte[] CODE_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	private final byte[] in;
	private int pos, bitBuf, bitCount;
	private byte[] out = new byte[1024];
	private int outLen;

	private Decompressor(byte[] data) {
		in = data;
	}

	static byte[] decompress(byte[] data) throws Exception {
		Decompressor d = new Decompressor(data);
		// The low nibble of the first byte must be 8 (deflate), and the first two bytes read as a
		// big-endian number must be a multiple of 31.
		if (data.length < 6 || (data[0] & 0x0f) != 8 || (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 != 0) {
			throw new Exception("bad zlib header");
		}
		d.pos = 2;
		int last;
		do {
			last = d.bits(1);
			int type = d.bits(2);
			if (type == 0) {
				d.stored();
			} else if (type == 1) {
				short[][] fixed = d.fixedTables();
				d.codes(fixed[0], fixed[1], fixed[2], fixed[3]);
			} else if (type == 2) {
				d.dynamic();
			} else {
				throw new Exception("bad block type");
			}
		} while (last == 0);
		// Adler-32 over all output, with both sums kept modulo 65521; the result packs b in the
		// high 16 bits and a in the low 16.
		int a = 1, b = 0;
		for (int i = 0; i < d.outLen; i++) {
			a = (a + (d.out[i] & 0xff)) % 65521;
			b = (b + a) % 65521;
		}
		// pos is already past the last byte that held deflate bits, because bits only pulls whole
		// bytes, so the four big-endian checksum bytes start there.
		if (d.pos + 4 > data.length || (((b << 16) | a) != (((data[d.pos] & 0xff) << 24) | ((data[d.pos + 1] & 0xff) << 16) | ((data[d.pos + 2] & 0xff) << 8) | (data[d.pos + 3] & 0xff)))) {
			throw new Exception("bad adler32");
		}
		byte[] result = new byte[d.outLen];
		System.arraycopy(d.out, 0, result, 0, d.outLen);
		return result;
	}

	/**
	 * Bits come least significant first: bytes are appended above the bits still buffered, and the
	 * low need bits are returned. For example, with byte 0xB5 read and need 3, the result is 5 and
	 * 0x16 stays buffered with 5 bits.
	 */
	private int bits(int need) throws Exception {
		while (bitCount < need) {
			if (pos >= in.length) {
				throw new Exception("truncated");
			}
			bitBuf |= (in[pos++] & 0xff) << bitCount;
			bitCount += 8;
		}
		int value = bitBuf & ((1 << need) - 1);
		bitBuf >>>= need;
		bitCount -= need;
		return value;
	}

	private void put(int b) {
		// Capacity doubles when full, starting at 1024 bytes, so the copying cost stays linear in
		// the output size.
		if (outLen == out.length) {
			byte[] grown = new byte[out.length * 2];
			System.arraycopy(out, 0, grown, 0, outLen);
			out = grown;
		}
		out[outLen++] = (byte) b;
	}

	private void stored() throws Exception {
		// After bits() fewer than 8 bits stay buffered, all from the byte before pos, so dropping
		// them skips exactly the padding up to the byte boundary.
		bitBuf = 0;
		bitCount = 0;
		if (pos + 4 > in.length) {
			throw new Exception("truncated");
		}
		int len = (in[pos] & 0xff) | ((in[pos + 1] & 0xff) << 8);
		int nlen = (in[pos + 2] & 0xff) | ((in[pos + 3] & 0xff) << 8);
		pos += 4;
		// NLEN must be the ones' complement of LEN, and the copy must fit in the input.
		if (len != (~nlen & 0xffff) || pos + len > in.length) {
			throw new Exception("bad stored block");
		}
		while (len-- > 0) {
			put(in[pos++]);
		}
	}

	// Canonical Huffman table: counts per length and the symbols in code order.
	private static short[][] build(short[] lengths, int n) throws Exception {
		// Entries of length 0 are counted in count[0], which is cleared at the end so decode never
		// matches a zero-length code.
		short[] count = new short[16];
		short[] symbol = new short[n];
		for (int i = 0; i < n; i++) {
			count[lengths[i]]++;
		}
		short[] offs = new short[16];
		// offs[len] becomes the first slot in symbol for codes of that length, so symbols are
		// grouped by length and stay in ascending order within each length.
		for (int i = 1; i < 15; i++) {
			offs[i + 1] = (short) (offs[i] + count[i]);
		}
		for (int i = 0; i < n; i++) {
			if (lengths[i] != 0) {
				symbol[offs[lengths[i]]++] = (short) i;
			}
		}
		count[0] = 0;
		return new short[][] { count, symbol };
	}

	/**
	 * Huffman codes are packed from their top bit, so they are read one bit at a time. For each
	 * length, first is the first code of that length and index its first slot in symbol. Example:
	 * A has length 1 and B, C have length 2, so the codes are 0, 10, 11. Reading 1 then 0: at
	 * length 1, code 1 with count 1 is not below first 0 + 1. At length 2, first is 2 and code is
	 * 2, giving symbol[1 + 0] = B.
	 */
	private int decode(short[] count, short[] symbol) throws Exception {
		int code = 0, first = 0, index = 0;
		for (int len = 1; len < 16; len++) {
			code |= bits(1);
			int c = count[len];
			if (code - c < first) {
				return symbol[index + (code - first)];
			}
			index += c;
			first = (first + c) << 1;
			code <<= 1;
		}
		throw new Exception("bad code");
	}

	private void codes(short[] lenCount, short[] lenSymbol, short[] distCount, short[] distSymbol) throws Exception {
		while (true) {
			int sym = decode(lenCount, lenSymbol);
			if (sym < 256) {
				put(sym);
			} else if (sym == 256) {
				return;
			} else {
				sym -= 257;
				if (sym >= 29) {
					throw new Exception("bad length");
				}
				int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
				int d = decode(distCount, distSymbol);
				if (d >= 30) {
					throw new Exception("bad distance");
				}
				int dist = DIST_BASE[d] + bits(DIST_EXTRA[d]);
				// A back-reference may not reach before the start of the output.
				if (dist > outLen) {
					throw new Exception("distance too far");
				}
				// Copying one byte at a time lets a reference overlap what it writes: a distance
				// of 1 with length 5 repeats the last byte five times.
				while (len-- > 0) {
					put(out[outLen - dist]);
				}
			}
		}
	}

	private short[][] fixedTables() throws Exception {
		short[] lengths = new short[288];
		for (int i = 0; i < 288; i++) {
			// Fixed literal/length code lengths: symbols 0-143 take 8 bits, 144-255 take 9,
			// 256-279 take 7 and 280-287 take 8. Every distance code takes 5 bits.
			lengths[i] = (short) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
		}
		short[][] lit = build(lengths, 288);
		short[] dist = new short[30];
		for (int i = 0; i < 30; i++) {
			dist[i] = 5;
		}
		short[][] d = build(dist, 30);
		return new short[][] { lit[0], lit[1], d[0], d[1] };
	}

	private void dynamic() throws Exception {
		// The header gives 257-288 literal/length codes, 1-32 distance codes and 4-19 code-length
		// codes, so 320 slots hold both length lists.
		int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
		short[] lengths = new short[320];
		for (int i = 0; i < ncode; i++) {
			lengths[CODE_ORDER[i]] = (short) bits(3);
		}
		short[][] lencode = build(lengths, 19);
		int index = 0;
		lengths = new short[320];
		while (index < nlen + ndist) {
			int sym = decode(lencode[0], lencode[1]);
			// Symbols 0-15 are literal lengths. 16 repeats the previous length 3-6 times, 17
			// writes 3-10 zeros and 18 writes 11-138 zeros. value stays 0 for 17 and 18.
			if (sym < 16) {
				lengths[index++] = (short) sym;
			} else {
				int value = 0, repeat;
				if (sym == 16) {
					if (index == 0) {
						throw new Exception("no last length");
					}
					value = lengths[index - 1];
					repeat = 3 + bits(2);
				} else if (sym == 17) {
					repeat = 3 + bits(3);
				} else {
					repeat = 11 + bits(7);
				}
				if (index + repeat > nlen + ndist) {
					throw new Exception("too many lengths");
				}
				while (repeat-- > 0) {
					lengths[index++] = (short) value;
				}
			}
		}
		// One run of lengths covers both codes, so its tail after nlen is split off as the
		// distance lengths.
		short[] distLengths = new short[ndist];
		System.arraycopy(lengths, nlen, distLengths, 0, ndist);
		short[][] lit = build(lengths, nlen);
		short[][] dist = build(distLengths, ndist);
		codes(lit[0], lit[1], dist[0], dist[1]);
	}
}
