/*
 * Bundles a FilterSelector with a boolean flag named in, as two public fields set by the
 * constructor.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.filter.FilterSelector;

public class FilterRule {
	public FilterSelector selector;
	public boolean in;

	public FilterRule(FilterSelector selector, boolean in){
		this.selector = selector;
		this.in = in;
	}
}
