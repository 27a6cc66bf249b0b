package com.lannetia.app.scripting.symbol;

import com.lorrerel.symbol.SymbolGenerator;

/** A symbol as scripts see it: its generator (null for "none" and "inherited") and its ID. */
public class Symbol {
	private final SymbolGenerator mGenerator;
	private final String mID;

	public Symbol(com.lorrerel.symbol.Symbol symbol) {
		this(symbol.getGenerator(), symbol.getID());
	}

	public Symbol(SymbolGenerator generatorOrNull, String id) {
		mGenerator = generatorOrNull;
		mID = id;
	}

	public SymbolGenerator getSymbolGenerator() {
		return mGenerator;
	}

	public String getSymbolID() {
		return mID;
	}

	@Override
	public String toString() {
		// Without a generator only the ID; otherwise, e.g., "a.B:x" for generator class a.B and ID
		// x.
		return mGenerator == null ? mID : mGenerator.getClass().getName() + ":" + mID;
	}
}
