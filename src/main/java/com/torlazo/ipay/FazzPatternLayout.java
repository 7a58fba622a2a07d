package com.torlazo.ipay;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class FazzPatternLayout extends PatternLayout {
    public FazzPatternLayout() {
	super();
    }

    public FazzPatternLayout(String pattern) {
	super(pattern);
    }

    public PatternParser createPatternParser(String pattern) {
	return new FazzPatternParser(pattern);
    }

    // copies printable characters, writes control and high-byte characters as {HH}
    public final void encode(String astr, StringBuffer sb) {
	char oneCh;
	char firstHex, secondHex;
	int b16;
	// The buffer is cleared first, so a null message yields an empty string.
	sb.setLength(0);
	if (astr == null)
	    return;
	for (int i = 0; i < astr.length(); i++) {
	    oneCh = astr.charAt(i);
	    // Chars above 0xff are copied; for the rest the low byte is tested and printed, so '\n'
	    // becomes {0A} and 'é' (0xE9) becomes {E9}.
	    byte b = (byte) oneCh;
	    int bt = b & 0xff;
	    if (oneCh > 0xff || (bt > 0x1f && bt != '\u007f' && bt < 0x80))
		sb.append(oneCh);
	    else {
		b16 = bt / 16;
		firstHex = (char) (b16 > 9 ? 'A' + b16 - 10 : '0' + b16);
		b16 = bt % 16;
		secondHex = (char) (b16 > 9 ? 'A' + b16 - 10 : '0' + b16);
		sb.append("{" + firstHex + secondHex + "}");
	    }
	}
    }

    class FazzPatternConverter extends PatternConverter {
	StringBuffer sb = new StringBuffer(512);

	/**
	 * Synchronized because this converter reuses one buffer across calls.
	 */
	public final synchronized String convert(LoggingEvent event) {
	    // drop an oversized buffer
	    if (sb.capacity() > 5000)
		sb = new StringBuffer(512);
	    encode(event.getRenderedMessage(), sb);
	    return sb.toString();
	}
    }

    class FazzPatternParser extends PatternParser {
	public FazzPatternParser(String pattern) {
	    super(pattern);
	}

	/**
	 * %w in the layout pattern prints the escaped message.
	 */
	public final void finalizeConverter(char c) {
	    if (c == 'w')
		super.addConverter(new FazzPatternConverter());
	    else
		super.finalizeConverter(c);
	}
    }
}
