/*
 * Reads a channel code out of an APK by working backwards from the end of the ZIP. It finds the
 * end-of-central-directory record, takes the central directory offset from it, and from that
 * locates the APK Signing Block that ends exactly where the central directory begins. It then
 * walks the block's length-prefixed id/value pairs and parses every pair whose id matches the
 * Walle id, using a small strict JSON parser that requires a single string "channel" member. Every
 * file read goes through a bounds-checked helper, and all integers are read little-endian. Any
 * structural, encoding or syntax problem is raised as an IOException.
 */
package com.jallevel.photon.distribution;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Reads the channel from the Walle JSON object stored inside the APK Signing Block. */
public final class ChannelReader {

    /**
     * Compared against each pair's 32-bit id in findWalleChannel.
     */
    public static final int WALLE_BLOCK_ID = 0x71777777;
    /**
     * matches() must consume the whole string, so a value is accepted only if it has exactly eight
     * characters, each an ASCII letter or digit.
     */
    private static final Pattern CHANNEL_CODE = Pattern.compile("[A-Za-z0-9]{8}");
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * Fixed part of the EOCD record, which has no comment. Fields are read at +4 and +6 (disk
     * numbers), +8 and +10 (entry counts), +12 (central directory size), +16 (central directory
     * offset) and +20 (comment length).
     */
    private static final int EOCD_MIN_SIZE = 22;
    /**
     * The comment length is a 16-bit field, so the record can start at most 22 + 65535 bytes
     * before the end of the file.
     */
    private static final int MAX_EOCD_SEARCH = EOCD_MIN_SIZE + 65535;
    /**
     * Footer is an 8-byte size followed by the 16-byte magic.
     */
    private static final int SIGNING_BLOCK_FOOTER_SIZE = 24;
    private static final byte[] SIGNING_BLOCK_MAGIC = new byte[] {
            'A', 'P', 'K', ' ', 'S', 'i', 'g', ' ',
            'B', 'l', 'o', 'c', 'k', ' ', '4', '2'
    };

    private ChannelReader() {
    }

    /**
     * Returns the channel of the first Walle pair in the APK (every Walle pair is validated).
     * Returns {@code null} when the APK Signing Block has no Walle pair.
     */
    public static String read(File apkFile) throws IOException {
        // A null file is reported as an IOException, like every other failure of this method.
        if (apkFile == null) {
            throw new IOException("APK file is required");
        }
        try (RandomAccessFile apk = new RandomAccessFile(apkFile, "r")) {
            long eocdOffset = findEocd(apk);
            long centralDirectoryOffset = readUnsignedIntAt(apk, eocdOffset + 16);
            long centralDirectorySize = readUnsignedIntAt(apk, eocdOffset + 12);
            // In the ZIP format, an all-ones 32-bit offset means the real value lives in ZIP64
            // records, which this reader does not parse.
            if (centralDirectoryOffset == 0xffffffffL) {
                throw new IOException("ZIP64 APKs are not supported");
            }
            // Checks that the central directory lies wholly before the EOCD record. The size test
            // uses subtraction so it cannot overflow. Example: EOCD at 1000, offset 900, size 150
            // gives 150 > 100, so the file is rejected.
            if (centralDirectoryOffset > eocdOffset
                    || centralDirectorySize > eocdOffset - centralDirectoryOffset) {
                throw new IOException("Central Directory is outside the ZIP payload");
            }
            SigningBlock signingBlock = readSigningBlock(apk, centralDirectoryOffset);
            return findWalleChannel(apk, signingBlock);
        }
    }

    /**
     * Scans backwards from the last position where a 22-byte record fits and returns the first
     * candidate whose comment would end exactly at end of file. Requiring that exact fit skips
     * signature bytes that happen to sit inside a comment. Example: a 100-byte file with no
     * comment is accepted at candidate 78, because 78 + 22 + 0 = 100.
     */
    private static long findEocd(RandomAccessFile apk) throws IOException {
        long fileLength = apk.length();
        if (fileLength < EOCD_MIN_SIZE) {
            throw new IOException("APK is too small to contain ZIP EOCD");
        }

        // Example: for a 70000-byte file the scan stops at 70000 - 65557 = 4443. Files smaller
        // than the window are scanned down to 0.
        long scanStart = Math.max(0, fileLength - MAX_EOCD_SEARCH);
        for (long candidate = fileLength - EOCD_MIN_SIZE;
             candidate >= scanStart;
             candidate--) {
            if (readUnsignedIntAt(apk, candidate) != EOCD_SIGNATURE) {
                continue;
            }
            long commentLength = readUnsignedShortAt(apk, candidate + 20);
            if (candidate + EOCD_MIN_SIZE + commentLength != fileLength) {
                continue;
            }
            // A nonzero current or central-directory disk number means a split archive.
            if (readUnsignedShortAt(apk, candidate + 4) != 0
                    || readUnsignedShortAt(apk, candidate + 6) != 0) {
                throw new IOException("Multi-disk ZIP APKs are not supported");
            }
            // If the entries on this disk differ from the total, the entries also span several
            // disks.
            if (readUnsignedShortAt(apk, candidate + 8)
                    != readUnsignedShortAt(apk, candidate + 10)) {
                throw new IOException("Multi-disk ZIP APKs are not supported");
            }
            return candidate;
        }
        throw new IOException("ZIP EOCD was not found");
    }

    /**
     * The block is laid out as an 8-byte size, then the pairs, then the 24-byte footer, and ends
     * at the central directory offset. The size counts everything after the leading size field, so
     * the whole block is size + 8 bytes. Returns the half-open range of the pairs.
     */
    private static SigningBlock readSigningBlock(
            RandomAccessFile apk, long centralDirectoryOffset) throws IOException {
        if (centralDirectoryOffset < SIGNING_BLOCK_FOOTER_SIZE) {
            throw new IOException("APK Signing Block footer is outside the file");
        }

        long footerOffset = centralDirectoryOffset - SIGNING_BLOCK_FOOTER_SIZE;
        long blockSize = readLongLeAt(apk, footerOffset);
        byte[] footerMagic = readBytes(
                apk, centralDirectoryOffset - 16L, SIGNING_BLOCK_MAGIC.length);
        for (int i = 0; i < SIGNING_BLOCK_MAGIC.length; i++) {
            if (footerMagic[i] != SIGNING_BLOCK_MAGIC[i]) {
                throw new IOException("APK Signing Block magic is invalid");
            }
        }

        // The size must at least cover the footer, which it includes.
        if (blockSize < SIGNING_BLOCK_FOOTER_SIZE) {
            throw new IOException("APK Signing Block size is too small");
        }
        // Guards the + 8 below against long overflow.
        if (blockSize > Long.MAX_VALUE - 8) {
            throw new IOException("APK Signing Block size overflows");
        }
        long totalBlockSize = blockSize + 8;
        // Example: central directory at 4096 and size 1000 give a total of 1008 and a header at
        // 3088. The pairs span 3096 to 4072, which is 976 bytes, and 976 plus the 24-byte footer
        // makes 1000.
        if (totalBlockSize > centralDirectoryOffset) {
            throw new IOException("APK Signing Block starts before the file");
        }

        long headerOffset = centralDirectoryOffset - totalBlockSize;
        // The copy of the size at the start must equal the one in the footer, or the computed
        // start is not a real block header.
        if (readLongLeAt(apk, headerOffset) != blockSize) {
            throw new IOException("APK Signing Block header and footer sizes differ");
        }
        return new SigningBlock(headerOffset + 8, footerOffset);
    }

    /**
     * Each pair is an 8-byte length, then a 4-byte id, then length - 4 bytes of value. The loop
     * does not stop at the first match: every Walle pair is decoded and validated, and a later
     * malformed one still throws. Only the first pair's channel is returned, and null is returned
     * when no pair matches.
     */
    private static String findWalleChannel(
            RandomAccessFile apk, SigningBlock signingBlock) throws IOException {
        long pairOffset = signingBlock.pairsOffset;
        String channel = null;
        while (pairOffset < signingBlock.pairsEnd) {
            // At least the 8-byte length field must remain before the footer.
            if (signingBlock.pairsEnd - pairOffset < 8) {
                throw new IOException("APK Signing Block pair length is truncated");
            }
            long pairSizeLong = readLongLeAt(apk, pairOffset);
            // The length must cover the 4-byte id and must fit in the bytes left after the length
            // field itself.
            if (pairSizeLong < 4
                    || pairSizeLong > signingBlock.pairsEnd - pairOffset - 8) {
                throw new IOException("APK Signing Block pair length is invalid");
            }

            long idOffset = pairOffset + 8;
            // The cast keeps the low 32 bits, so the comparison with the int constant works for
            // any id value.
            int id = (int) readUnsignedIntAt(apk, idOffset);
            if (id == WALLE_BLOCK_ID) {
                int payloadLength = checkedInt(pairSizeLong - 4, "Walle payload is too large");
                // The 64 KiB cap bounds the allocation made for the payload before it is read.
                if (payloadLength > 64 * 1024) {
                    throw new IOException("Walle payload exceeds 64 KiB");
                }
                String json = decodeUtf8(
                        readBytes(apk, idOffset + 4, payloadLength));
                String parsedChannel = readChannel(json);
                if (channel == null) {
                    channel = parsedChannel;
                }
            }
            // Advances past the length field and the full pair. Example: a pair at 3096 of length
            // 20 puts the next pair at 3096 + 8 + 20 = 3124.
            pairOffset = idOffset + pairSizeLong;
        }
        return channel;
    }

    /**
     * REPORT turns malformed or unmappable bytes into an exception instead of silently replacing
     * them. A new decoder is made per call because CharsetDecoder instances hold state.
     */
    private static String decodeUtf8(byte[] data) throws IOException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException cause) {
            throw new IOException("Walle payload is not valid UTF-8", cause);
        }
    }

    /**
     * Parsing guarantees a string "channel" member, and this step adds the eight-character format
     * rule.
     */
    private static String readChannel(String json) throws IOException {
        String channel = new JsonObjectParser(json).readChannel();
        if (!isValidChannel(channel)) {
            throw new IOException("Expected an eight-character ASCII alphanumeric channel code");
        }
        return channel;
    }

    static boolean isValidChannel(String value) {
        return CHANNEL_CODE.matcher(value).matches();
    }

    /**
     * Narrows a long to int, rejecting negatives and values above Integer.MAX_VALUE instead of
     * wrapping.
     */
    private static int checkedInt(long value, String message) throws IOException {
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IOException(message);
        }
        return (int) value;
    }

    private static int readUnsignedShortAt(
            RandomAccessFile file, long position) throws IOException {
        byte[] bytes = readBytes(file, position, 2);
        // Little-endian, and masking each byte keeps the result in the range 0 to 65535.
        return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
    }

    private static long readUnsignedIntAt(
            RandomAccessFile file, long position) throws IOException {
        byte[] bytes = readBytes(file, position, 4);
        // Masks are long so the top byte cannot sign-extend, giving 0 to 2^32 - 1.
        return (bytes[0] & 0xffL)
                | ((bytes[1] & 0xffL) << 8)
                | ((bytes[2] & 0xffL) << 16)
                | ((bytes[3] & 0xffL) << 24);
    }

    /**
     * Reads a little-endian 64-bit value. Values with the top bit set come out negative and are
     * rejected, so callers only ever see non-negative sizes.
     */
    private static long readLongLeAt(
            RandomAccessFile file, long position) throws IOException {
        byte[] bytes = readBytes(file, position, 8);
        long result = 0;
        for (int i = 0; i < 8; i++) {
            result |= (bytes[i] & 0xffL) << (i * 8);
        }
        if (result < 0) {
            throw new IOException("APK Signing Block length exceeds supported range");
        }
        return result;
    }

    private static byte[] readBytes(
            RandomAccessFile file, long position, int length) throws IOException {
        // Written as position > length - n rather than position + n > length so that a large
        // position cannot overflow. The seek and readFully pair means every caller gets exactly
        // the requested bytes or an exception.
        if (position < 0 || length < 0 || position > file.length() - length) {
            throw new IOException("APK data is outside the file");
        }
        byte[] result = new byte[length];
        file.seek(position);
        file.readFully(result);
        return result;
    }

    /**
     * Half-open byte range [pairsOffset, pairsEnd) holding the id/value pairs, ending where the
     * footer starts.
     */
    private static final class SigningBlock {
        final long pairsOffset;
        final long pairsEnd;

        SigningBlock(long pairsOffset, long pairsEnd) {
            this.pairsOffset = pairsOffset;
            this.pairsEnd = pairsEnd;
        }
    }

    /**
     * Keeps only whether a value was a string and, if so, its decoded text. All other JSON values
     * are validated and then discarded.
     */
    private static final class JsonValue {
        final boolean isString;
        final String stringValue;

        private JsonValue(boolean isString, String stringValue) {
            this.isString = isString;
            this.stringValue = stringValue;
        }

        static JsonValue string(String value) {
            return new JsonValue(true, value);
        }

        static JsonValue other() {
            return new JsonValue(false, null);
        }
    }

    /**
     * Recursive-descent parser over one string with a single cursor that every helper advances as
     * it consumes input. An instance is meant for one readChannel call, since the cursor is never
     * reset.
     */
    private static final class JsonObjectParser {
        /**
         * Each container level adds 2 to depth, because parseValue passes depth + 1 to parseObject
         * or parseArray, which pass depth + 1 again. For example, in {"a":{"b":1}} the inner value
         * is parsed at depth 3, so roughly 50 nested containers hit the limit. This caps recursion
         * depth on hostile input.
         */
        private static final int MAX_NESTING = 100;
        private final String input;
        private int position;

        JsonObjectParser(String input) {
            this.input = input;
        }

        String readChannel() throws IOException {
            skipWhitespace();
            if (peek() != '{') {
                throw invalidJson("payload must be a JSON object");
            }
            position++;
            skipWhitespace();

            String channel = null;
            boolean found = false;
            // An empty object skips the loop and is then rejected because channel is missing.
            if (peek() != '}') {
                while (true) {
                    String name = parseString();
                    skipWhitespace();
                    expect(':');
                    skipWhitespace();
                    JsonValue value = parseValue(1);
                    if ("channel".equals(name)) {
                        if (found) {
                            throw invalidJson("channel appears more than once");
                        }
                        if (!value.isString) {
                            throw invalidJson("channel must be a string");
                        }
                        channel = value.stringValue;
                        found = true;
                    }

                    skipWhitespace();
                    if (peek() == '}') {
                        break;
                    }
                    expect(',');
                    skipWhitespace();
                }
            }
            // After the break the cursor is on '}', so this always consumes it, as it does for an
            // empty object.
            expect('}');
            skipWhitespace();
            if (position != input.length()) {
                throw invalidJson("payload has trailing characters");
            }
            // Checked only after the whole payload is parsed, so syntax errors are reported in
            // preference to a missing member.
            if (!found) {
                throw invalidJson("channel is missing");
            }
            return channel;
        }

        /**
         * Chooses the grammar rule from the first character alone. Only strings keep their
         * content.
         */
        private JsonValue parseValue(int depth) throws IOException {
            if (depth > MAX_NESTING) {
                throw invalidJson("payload is nested too deeply");
            }
            char c = peek();
            if (c == '"') {
                return JsonValue.string(parseString());
            }
            if (c == '{') {
                parseObject(depth + 1);
                return JsonValue.other();
            }
            if (c == '[') {
                parseArray(depth + 1);
                return JsonValue.other();
            }
            if (c == 't') {
                expectLiteral("true");
                return JsonValue.other();
            }
            if (c == 'f') {
                expectLiteral("false");
                return JsonValue.other();
            }
            if (c == 'n') {
                expectLiteral("null");
                return JsonValue.other();
            }
            if (c == '-' || isDigit(c)) {
                parseNumber();
                return JsonValue.other();
            }
            throw invalidJson("invalid value");
        }

        /**
         * Member names here are parsed but not kept, so duplicate keys in nested objects are
         * allowed.
         */
        private void parseObject(int depth) throws IOException {
            expect('{');
            skipWhitespace();
            if (peek() == '}') {
                position++;
                return;
            }
            while (true) {
                parseString();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                parseValue(depth + 1);
                skipWhitespace();
                if (peek() == '}') {
                    position++;
                    return;
                }
                expect(',');
                skipWhitespace();
            }
        }

        private void parseArray(int depth) throws IOException {
            expect('[');
            skipWhitespace();
            if (peek() == ']') {
                position++;
                return;
            }
            while (true) {
                parseValue(depth + 1);
                skipWhitespace();
                if (peek() == ']') {
                    position++;
                    return;
                }
                expect(',');
                skipWhitespace();
            }
        }

        /**
         * Works on UTF-16 chars of the already decoded payload. Raw control characters are
         * rejected, and each escape is replaced by the character it stands for.
         */
        private String parseString() throws IOException {
            expect('"');
            StringBuilder result = new StringBuilder();
            while (position < input.length()) {
                char c = input.charAt(position++);
                if (c == '"') {
                    return result.toString();
                }
                if (c < 0x20) {
                    throw invalidJson("unescaped control character in string");
                }
                if (c != '\\') {
                    result.append(c);
                    continue;
                }
                // A backslash as the last character cannot start a valid escape.
                if (position == input.length()) {
                    throw invalidJson("incomplete string escape");
                }
                char escaped = input.charAt(position++);
                switch (escaped) {
                    case '"':
                        result.append('"');
                        break;
                    case '\\':
                        result.append('\\');
                        break;
                    case '/':
                        result.append('/');
                        break;
                    case 'b':
                        result.append('\b');
                        break;
                    case 'f':
                        result.append('\f');
                        break;
                    case 'n':
                        result.append('\n');
                        break;
                    case 'r':
                        result.append('\r');
                        break;
                    case 't':
                        result.append('\t');
                        break;
                    case 'u':
                        appendUnicodeEscape(result);
                        break;
                    default:
                        throw invalidJson("invalid string escape");
                }
            }
            throw invalidJson("unterminated string");
        }

        private void appendUnicodeEscape(StringBuilder result) throws IOException {
            char unit = parseUnicodeCodeUnit();
            if (Character.isHighSurrogate(unit)) {
                if (position + 2 > input.length()
                        || input.charAt(position++) != '\\'
                        || input.charAt(position++) != 'u') {
                    throw invalidJson("unpaired high surrogate");
                }
                char low = parseUnicodeCodeUnit();
                if (!Character.isLowSurrogate(low)) {
                    throw invalidJson("invalid surrogate pair");
                }
                result.append(unit).append(low);
                return;
            }
            if (Character.isLowSurrogate(unit)) {
                throw invalidJson("unpaired low surrogate");
            }
            result.append(unit);
        }

        /**
         * Reads exactly four hex digits, most significant first. Example: 00e9 gives 0, 0, 14, 9,
         * which is 0xE9.
         */
        private char parseUnicodeCodeUnit() throws IOException {
            if (position + 4 > input.length()) {
                throw invalidJson("incomplete Unicode escape");
            }
            int value = 0;
            for (int i = 0; i < 4; i++) {
                int digit = Character.digit(input.charAt(position++), 16);
                if (digit < 0) {
                    throw invalidJson("invalid Unicode escape");
                }
                value = (value << 4) | digit;
            }
            return (char) value;
        }

        /**
         * Follows the JSON number grammar without converting the value. A leading zero consumes
         * only the "0", so in "01" the "1" is left behind and the caller fails when it expects ','
         * or a closing bracket.
         */
        private void parseNumber() throws IOException {
            if (peek() == '-') {
                position++;
            }
            if (peek() == '0') {
                position++;
            } else {
                requireDigitOneToNine();
                while (isDigit(peek())) {
                    position++;
                }
            }
            if (peek() == '.') {
                position++;
                requireDigit();
                while (isDigit(peek())) {
                    position++;
                }
            }
            if (peek() == 'e' || peek() == 'E') {
                position++;
                if (peek() == '+' || peek() == '-') {
                    position++;
                }
                requireDigit();
                while (isDigit(peek())) {
                    position++;
                }
            }
        }

        private void requireDigitOneToNine() throws IOException {
            char c = peek();
            if (c < '1' || c > '9') {
                throw invalidJson("invalid number");
            }
            position++;
        }

        private void requireDigit() throws IOException {
            if (!isDigit(peek())) {
                throw invalidJson("invalid number");
            }
            position++;
        }

        /**
         * The length check comes first so regionMatches is never asked to compare past the end of
         * the input.
         */
        private void expectLiteral(String literal) throws IOException {
            if (position + literal.length() > input.length()
                    || !input.regionMatches(position, literal, 0, literal.length())) {
                throw invalidJson("invalid literal");
            }
            position += literal.length();
        }

        private void expect(char expected) throws IOException {
            if (peek() != expected) {
                throw invalidJson("expected '" + expected + "'");
            }
            position++;
        }

        /**
         * Only JSON's four whitespace characters are skipped, so other Unicode spaces are syntax
         * errors.
         */
        private void skipWhitespace() {
            while (position < input.length()) {
                char c = input.charAt(position);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                    position++;
                    continue;
                }
                break;
            }
        }

        /**
         * End of input shows up as '\0', which matches no expected character, so truncation
         * surfaces as an ordinary syntax error.
         */
        private char peek() {
            return position < input.length() ? input.charAt(position) : '\0';
        }

        /**
         * Returns the exception rather than throwing it, so callers write "throw invalidJson(...)"
         * and the compiler sees that the branch ends.
         */
        private static IOException invalidJson(String detail) {
            return new IOException("Walle payload is not valid JSON: " + detail);
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }
    }
}
