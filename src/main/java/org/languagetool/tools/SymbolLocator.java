package org.languagetool.tools;

/**
 * A symbol and its index in a given list.
 * 
 */
public class SymbolLocator
{
    /**
     * The symbol's literal value.
     */
    public String symbol;
    
    /**
     * The position of the symbol in a given list.
     */
    public int index;
    
    /**
     * Fields stay public and mutable, so callers may change them after construction.
     */
    public SymbolLocator(String symbol, int index)
    {
        this.symbol = symbol;
        this.index = index;
    }
}
