package com.hg.sql;

import com.hg.util.HgException;

/**
 * A number sequence of a schema. nextValue steps it; each step is handed to the listener so the
 * owner can store the new value.
 */
public class SequenceDef {
	public interface Listener {
		void changed(SequenceDef seq) throws HgException;
	}

	public Schema schema;
	public String name;
	public long value;
	public long step = 1;
	public long start = 1;
	public Listener listener;

	public SequenceDef(Schema schema, String name, Listener listener) {
		this.schema = schema;
		this.name = name;
		this.listener = listener;
		// This makes the first nextValue return start. With start 1 and step 1, value is 0, so the
		// first call returns 1. Changing start or step later does not reset value.
		this.value = start - step;
	}

	public synchronized Object nextValue() throws HgException {
		// The value is already advanced when the listener runs. If the listener throws, the step
		// is not undone.
		value += step;
		if (listener != null) {
			listener.changed(this);
		}
		return new Long(value);
	}

	public synchronized Object currentValue() {
		return new Long(value);
	}
}
