/*
 * Turns raw numbers, instants and durations into readable text: percentages, clock frequencies,
 * byte counts in binary units, localized date-times and durations. Duration text comes from
 * message patterns in a resource bundle named after this class. A singular or plural key is chosen
 * by the value, and the FRIENDLY style appends the next smaller unit. A single static
 * DecimalFormat is shared by every byte-size call.
 */
package com.mivarex.vmsee.agent.tools;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ResourceBundle;

public class Formatters {
	/**
	 * Loaded during class initialization, so a missing bundle for this class name makes the first
	 * use of any member fail.
	 */
	public final static ResourceBundle BUNDLE = ResourceBundle.getBundle(Formatters.class.getName());
	/**
	 * Up to two fraction digits with trailing zeros dropped, so 1.5 prints as "1.5" and 2.0 as
	 * "2".
	 */
	private static final DecimalFormat DEC_FORMAT = new DecimalFormat("#.##");

	/**
	 * PRECISE gives h:mm:ss, ROUGH gives only the largest whole unit, and FRIENDLY adds the next
	 * smaller unit.
	 */
	public enum Style {
		PRECISE, ROUGH, FRIENDLY;
	}

	public static int percent(long amount, long total) {
		// The division is done in double and the cast truncates toward zero, so 2 of 3 gives 66. A
		// zero total gives infinity, which casts to Integer.MAX_VALUE for a positive amount, or
		// NaN, which casts to 0 for a zero amount.
		return (int) (((double) amount / total) * 100f);
	}

	public static String formatPercent(long amount, long total) {
		return percent(amount, total) + "%";
	}

	public static String formatFreq(long freq) {
		// Input is in hertz: 2_400_000_000 gives "2.40 GHz" and 800_000_000 gives "800.0 MHz". The
		// decimal separator follows the default locale.
		if (freq >= 1_000_000_000) {
			return String.format("%.2f GHz", freq / 1_000_000_000D);
		}
		return String.format("%.1f MHz", freq / 1_000_000D);
	}

	public static String formatBytes(final long size) {
		if (size < 0)
			throw new IllegalArgumentException("Invalid file size: " + size);
		if (size < 1024)
			return size + " Bytes";
		// The index of the highest set bit, divided by 10, picks the power of 1024. For 1536 the
		// bit index is 10, so unitIdx is 1, the divisor is 1024 and the result is "1.5 KiB". Index
		// 0 of the unit string is never reached, because sizes below 1024 return earlier.
		final int unitIdx = (63 - Long.numberOfLeadingZeros(size)) / 10;
		return formatSize(size, 1L << (unitIdx * 10), " KMGTPE".charAt(unitIdx) + "iB");
	}

	@SuppressWarnings("boxing")
	private static String formatSize(final long size, final long divider, final String unitName) {
		return DEC_FORMAT.format((double) size / divider) + " " + unitName;
	}

	@SuppressWarnings("boxing")
	public static String formatInstant(Instant instant) {
		// Uses the medium localized style in the JVM default zone and locale.
		return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())
				.format(instant);

	}

	@SuppressWarnings("boxing")
	public static String formatDuration(Duration duration) {
		return formatDuration(duration, Style.FRIENDLY);
	}

	@SuppressWarnings({ "boxing", "unchecked" })
	public static String formatDuration(Duration duration, Style format) {
		// Hours are not wrapped at 24, so 26h 5m 3s prints as "26:05:03".
		if (format == Style.PRECISE)
			return String.format("%d:%02d:%02d", duration.toHours(), duration.toMinutesPart(),
					duration.toSecondsPart());
		// The first branch whose unit is at least one wins. Negative durations land in the
		// millisecond branch because their seconds are below one.
		long secs = duration.toSeconds();
		if (secs < 1) {
			long millis = duration.toMillis();
			if (millis == 1)
				return MessageFormat.format(BUNDLE.getString("millisec"), millis);
			else
				return MessageFormat.format(BUNDLE.getString("millisecs"), millis);
		} else if (duration.toMinutes() < 1) {
			String txt;
			if (secs == 1)
				txt = MessageFormat.format(BUNDLE.getString("sec"), secs);
			else
				txt = MessageFormat.format(BUNDLE.getString("secs"), secs);
			// For 2500 ms this appends the millisecs pattern with 500. Through the day branch a
			// zero remainder is still appended, for example 0 millisecs.
			if (format == Style.FRIENDLY) {
				long millis = duration.toMillisPart();
				if (millis == 1)
					txt += " " + MessageFormat.format(BUNDLE.getString("millisec"), millis);
				else
					txt += " " + MessageFormat.format(BUNDLE.getString("millisecs"), millis);
			}
			return txt;
		} else if (duration.toHours() < 1) {
			String txt;
			if (duration.toMinutes() == 1)
				txt = MessageFormat.format(BUNDLE.getString("min"), duration.toMinutes());
			else
				txt = MessageFormat.format(BUNDLE.getString("mins"), duration.toMinutes());
			if (format == Style.FRIENDLY) {
				long secsPart = duration.toSecondsPart();
				if (secsPart == 1)
					txt += " " + MessageFormat.format(BUNDLE.getString("sec"), secsPart);
				else
					txt += " " + MessageFormat.format(BUNDLE.getString("secs"), secsPart);
			}
			return txt;
		} else if (duration.toDays() < 1) {
			String txt;
			if (duration.toHours() == 1)
				txt = MessageFormat.format(BUNDLE.getString("hour"), duration.toHours());
			else
				txt = MessageFormat.format(BUNDLE.getString("hours"), duration.toHours());
			if (format == Style.FRIENDLY) {
				long minsPart = duration.toMinutesPart();
				if (minsPart == 1)
					txt += " " + MessageFormat.format(BUNDLE.getString("min"), minsPart);
				else
					txt += " " + MessageFormat.format(BUNDLE.getString("mins"), minsPart);
			}
			return txt;
		} else if (duration.toDays() < 7) {
			String txt;
			if (duration.toDays() == 1)
				txt = MessageFormat.format(BUNDLE.getString("day"), duration.toDays());
			else
				txt = MessageFormat.format(BUNDLE.getString("days"), duration.toDays());
			if (format == Style.FRIENDLY) {
				long hrsPart = duration.toHoursPart();
				if (hrsPart == 1)
					txt += " " + MessageFormat.format(BUNDLE.getString("hour"), hrsPart);
				else
					txt += " " + MessageFormat.format(BUNDLE.getString("hours"), hrsPart);
			}
			return txt;
		} else {
			// Weeks truncate: 16 days gives 2 weeks, and FRIENDLY adds 2 days.
			long weeks = duration.toDays() / 7;
			String txt;
			if (weeks == 1)
				txt = MessageFormat.format(BUNDLE.getString("week"), weeks);
			else
				txt = MessageFormat.format(BUNDLE.getString("weeks"), weeks);
			if (format == Style.FRIENDLY) {
				long daysPart = duration.toDays() % 7;
				// Only the week branch leaves out a zero remainder.
				if (daysPart > 0) {
					if (daysPart == 1)
						txt += " " + MessageFormat.format(BUNDLE.getString("day"), daysPart);
					else
						txt += " " + MessageFormat.format(BUNDLE.getString("days"), daysPart);
				}
			}
			return txt;
		}
	}
}
