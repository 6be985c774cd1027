package pov;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Key value line item */
public class LocFileLine implements Comparable<LocFileLine>{

	/** Tag part of key--value line
	 */
	public final String tag;
	/** After '::' if exists
	 */
	 public final String value;
	/** Number in file - in case order matters
	 */
	public final int num;
	final boolean hasValue;
	LocFileLine(String line, int lineN){
		// Only the first two '::' parts count. "tag::" has no value because split drops trailing
		// empty strings.
		String[] split = line.split("::");
		this.tag = split[0].trim();
		this.hasValue = split.length>1;
		this.value = this.hasValue? split[1].trim() : "";
		this.num = lineN;
	}
	@Override
	public int compareTo(LocFileLine o) {
		return Integer.compare(this.num, o.num);
	}

	/**
	 * Each call takes the counter's next value, so a shared counter keeps num rising.
	 */
	static Function<String,LocFileLine> Factory(AtomicInteger counter){
		return line -> new LocFileLine(line, counter.incrementAndGet());
	}
}
