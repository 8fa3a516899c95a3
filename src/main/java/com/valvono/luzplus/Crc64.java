/*
 * Computes a 64-bit CRC of a string, using a 256-entry table built once when the class loads.
 */
package com.valvono.luzplus;

import java.nio.charset.StandardCharsets;

/**
 * CRC-64/ECMA-182 (polynomial 0x42F0E1EBA9EA3693, no reflection, initial value and final xor 0)
 * of the UTF-8 bytes of a string, table driven.
 */
public class Crc64 {
	private static final long POLYNOMIAL = 0x42F0E1EBA9EA3693L;
	private static final long[] TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			// Each entry is the CRC of one byte placed in the top 8 bits and run through eight
			// polynomial steps.
			long crc = (long) i << 56;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000000000000000L) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
			}
			TABLE[i] = crc;
		}
	}

	public static long checksum(String text) {
		long crc = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// The top byte of the running CRC, xored with the next byte, picks the entry; & 0xFF
			// maps negative bytes into 0..255.
			crc = TABLE[(int) ((crc >>> 56) ^ b) & 0xFF] ^ (crc << 8);
		}
		return crc;
	}
}
