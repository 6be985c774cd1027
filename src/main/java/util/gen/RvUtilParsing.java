package util.gen;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tuples.Vectors;
import util.RvSystemDef;
import util.components.parsing.TokenizerCloseable;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/** Reading of numbers, colours, vectors, tokens and configuration files. */
public final class RvUtilParsing
{
	private RvUtilParsing() {}

	public static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

	// ------------------------------------------------------------------ numbers

	/** Whether s is a number (a point or a comma as decimal separator). */
	public static boolean isNumeric(String s)
	{
		return !Double.isNaN(string2Number(s, Double.NaN).doubleValue());
	}

	/**
	 * The number written in s: an Integer or Long when it is an integer, else a Double (a
	 * comma is taken as decimal point); defaultValue when s is not a number.
	 */
	public static Number string2Number(String s, Number defaultValue)
	{
		if (s == null)
			return defaultValue;
		String t = s.trim();
		if (t.isEmpty())
			return defaultValue;
		try
		{
			long l = Long.parseLong(t);
			return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Number) (int) l : (Number) l;
		}
		catch (NumberFormatException e)
		{
			// not an integer
		}
		try
		{
			return Double.parseDouble(t.replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Number string2Number(String s, double defaultValue) { return string2Number(s, (Number) defaultValue); }

	public static Number string2Number(String s, int defaultValue) { return string2Number(s, (Number) defaultValue); }

	/** The number written in s; NumberFormatException when it is not one (the readers of data lines skip such a line). */
	public static Number string2Number(String s)
	{
		Number n = string2Number(s, (Number) null);
		if (n == null)
			throw new NumberFormatException("not a number: " + s);
		return n;
	}

	/** n as an Integer (or Long) when it is a whole number that fits, else n. */
	public static Number doubleToInt(Number n)
	{
		if (n == null)
			return null;
		double d = n.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d))
			return n;
		if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE)
			return (int) d;
		if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE)
			return (long) d;
		return n;
	}

	// ------------------------------------------------------------------ colours, vectors

	/**
	 * A colour written "r,g,b" or "r,g,b,a" (0..255, any of , ; or spaces between), "#rrggbb" or
	 * a single RGB integer; null when s is none of them.
	 */
	public static Color parseColor(String s)
	{
		if (s == null)
			return null;
		String t = s.trim();
		try
		{
			if (t.startsWith("#"))
				return new Color(Integer.parseInt(t.substring(1), 16));
			String[] p = t.split("[,;\\s]+");
			if (p.length == 1)
				return new Color(Integer.parseInt(p[0]));
			if (p.length >= 3)
			{
				int r = Integer.parseInt(p[0]), g = Integer.parseInt(p[1]), b = Integer.parseInt(p[2]);
				return p.length >= 4 ? new Color(r, g, b, Integer.parseInt(p[3])) : new Color(r, g, b);
			}
		}
		catch (IllegalArgumentException e)
		{
			// not a colour
		}
		return null;
	}

	/**
	 * "r g b" (or "r g b a" when not opaque), read back by {@link #parseColor(String)}; spaces,
	 * so that a line parser splitting values on commas keeps the colour whole.
	 */
	public static String writeColor(Color c)
	{
		if (c == null)
			return "";
		return c.getAlpha() == 255 ? c.getRed() + " " + c.getGreen() + " " + c.getBlue()
				: c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha();
	}

	/** A vector written "x y z" (any of , ; or spaces between); null when s holds fewer than 3 numbers. */
	public static Vectors.Vector3d parseVector3(String s)
	{
		if (s == null)
			return null;
		String[] p = s.trim().split("[,;\\s]+");
		if (p.length < 3)
			return null;
		try
		{
			return new Vectors.Vector3d(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// ------------------------------------------------------------------ tokens

	/**
	 * A tokenizer for C-like texts: // and /* *&#47; comments skipped, "quoted" strings, words of
	 * letters, digits and _ . - + (numbers are words too), line ends reported.
	 */
	public static TokenizerCloseable createCStyleTokenizer(Reader reader)
	{
		TokenizerCloseable t = new TokenizerCloseable(reader);
		t.resetSyntax();
		t.wordChars('a', 'z');
		t.wordChars('A', 'Z');
		t.wordChars('0', '9');
		t.wordChars(128 + 32, 255);
		t.wordChars('_', '_');
		t.wordChars('.', '.');
		t.wordChars('-', '-');
		t.wordChars('+', '+');
		t.whitespaceChars(0, ' ');
		t.quoteChar('"');
		t.slashSlashComments(true);
		t.slashStarComments(true);
		t.eolIsSignificant(true);
		return t;
	}

	/**
	 * A tokenizer for ASCII data lines: every printable character but blanks is part of a word
	 * (numbers included), line ends reported.
	 */
	public static StreamTokenizer createTokenizerASCII(Reader reader)
	{
		StreamTokenizer t = new StreamTokenizer(reader);
		t.resetSyntax();
		t.wordChars('!', '~');
		t.wordChars(128 + 32, 255);
		t.whitespaceChars(0, ' ');
		t.eolIsSignificant(true);
		return t;
	}

	/**
	 * The tokens up to the end of the line (or of the text), as text; numbers read as numbers
	 * come back written as integers when they are whole.
	 */
	public static List<String> readToEOL(StreamTokenizer t) throws IOException
	{
		List<String> l = new ArrayList<>();
		while (true)
		{
			int tt = t.nextToken();
			if (tt == StreamTokenizer.TT_EOF || tt == StreamTokenizer.TT_EOL)
				break;
			if (tt == StreamTokenizer.TT_WORD || tt == '"' || tt == '\'')
				l.add(t.sval);
			else if (tt == StreamTokenizer.TT_NUMBER)
				l.add(t.nval == Math.rint(t.nval) ? Long.toString((long) t.nval) : Double.toString(t.nval));
			else
				l.add(String.valueOf((char) tt));
		}
		return l;
	}

	// ------------------------------------------------------------------ files

	/** Calls lineConsumer with each line of file; false when the file cannot be read. */
	public static boolean scanLines(File file, Consumer<String> lineConsumer)
	{
		try (BufferedReader r = Files.newBufferedReader(file.toPath(), RvSystemDef.defaultFileCharset))
		{
			String line;
			while ((line = r.readLine()) != null)
				lineConsumer.accept(line);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot read " + file + " : " + e);
			return false;
		}
	}

	/**
	 * Reads file line by line for parser: blank lines and comments skipped, each line cut into
	 * its key and value at the parser's key delimiter (both trimmed), the value cut into values at
	 * its value delimiter when it has one. A line without the key delimiter gives its key alone.
	 *
	 * @return the number of lines the parser did not understand
	 */
	public static int parseConfigFile(ILineParser parser, File file) throws FileNotFoundException
	{
		if (file == null || !file.isFile())
			throw new FileNotFoundException(String.valueOf(file));
		int nRefused = 0;
		try (BufferedReader r = Files.newBufferedReader(file.toPath(), RvSystemDef.defaultFileCharset))
		{
			String delimKV = parser.getDelimKeyVal(), delimVals = parser.getDelimVals(), comment = parser.getComment();
			String line;
			while ((line = r.readLine()) != null)
			{
				String t = line.trim();
				if (t.isEmpty() || (comment != null && !comment.isEmpty() && t.startsWith(comment)))
					continue;
				List<String> params = new ArrayList<>();
				int i = t.indexOf(delimKV);
				if (i < 0)
					params.add(t);
				else
				{
					params.add(t.substring(0, i).trim());
					String value = t.substring(i + delimKV.length()).trim();
					if (delimVals != null && !delimVals.isEmpty())
					{
						for (String v : value.split(java.util.regex.Pattern.quote(delimVals), -1))
							params.add(v.trim());
					}
					else
						params.add(value);
				}
				try
				{
					if (!parser.parseLine(params))
						nRefused++;
				}
				catch (RuntimeException e)
				{
					nRefused++;
					Rvlog.logger.error("bad line in " + file + " : " + line + " (" + e + ")");
				}
			}
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot read " + file + " : " + e);
		}
		return nRefused;
	}

	/** The "KEY::value" lines of the file, in order (values trimmed). */
	public static Map<String, String> parseFile(String path) throws FileNotFoundException
	{
		Map<String, String> m = new LinkedHashMap<>();
		parseConfigFile(params -> {
			m.put(params.get(0), params.size() > 1 ? params.get(1) : "");
			return true;
		}, new File(path));
		return m;
	}

	/**
	 * Puts the "KEY::value" lines of f into cm as strings.
	 *
	 * @return null when read, else the reason why not
	 */
	public static String readConfigFile(File f, RvConfigurationManager cm)
	{
		try
		{
			parseConfigFile(params -> {
				cm.setConfigurationItem(params.get(0), params.size() > 1 ? params.get(1) : "");
				return true;
			}, f);
			return null;
		}
		catch (FileNotFoundException e)
		{
			return "file not found: " + f;
		}
	}
}
