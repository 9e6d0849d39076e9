/*
 * Holds elements in a Vector kept in Util.compare order, inserting each one by binary search, and
 * enumerates them from a cursor that reset rewinds. Equal elements keep insertion order, because a
 * new element goes after any it ties with.
 */
package telvabex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SortedEnumeration implements Enumeration
{
	public SortedEnumeration()
	{
		this.sortedElements = new Vector<Object>();
		this.pos = 0;
	}
	
	public SortedEnumeration(Enumeration enumeration)
	{
		this();
		while (enumeration.hasMoreElements()) {
			Object o = enumeration.nextElement();
			addElement(o);
		}
	}

	public void addElement(Object o)
	{
		int lo = 0;
		int hi = sortedElements.size()-1;
		
		// The search runs only when the element sorts below the last one, keeping hi at an element
		// known to be larger; anything else is appended. Example: inserting 4 into 1, 3, 5 moves
		// lo to 1, then to 2, and inserts before 5.
		if (hi<0 || compare(o, sortedElements.elementAt(hi))<0) {
			// Binary search
			lo = 0;
			while (lo<hi) {
				int mid = (lo+hi)/2;
				int cmp = compare(o, sortedElements.elementAt(mid));
				if (cmp<0) {
					hi = mid;
				}
				else if (lo==mid) {
					lo = hi;
				}
				else {
					lo = mid;
				}
			}
		}
		else {
			lo = hi+1;
		}

		sortedElements.insertElementAt(o, lo);
	}

	public boolean hasMoreElements()
	{
		return pos<sortedElements.size();
	}

	public Object nextElement()
	{
		if (pos<sortedElements.size()) {
			return sortedElements.elementAt(pos++);
		}
		else {
			throw new NoSuchElementException("SortedEnumeration");
		}
	}

	public Vector getVector()
	{
		return (Vector)sortedElements.clone();
	}

	public void reset()
	{
		pos = 0;
	}

	public int getSize()
	{
		return sortedElements.size();
	}

	public Object getElementAt(int i)
	{
		return sortedElements.elementAt(i);
	}

	public boolean contains(Object o)
	{
		return sortedElements.contains(o);
	}

	public void copyInto(Object[] target)
	{
		sortedElements.copyInto(target);
	}

	public int compare(Object o1, Object o2)
	{
		return Util.compare(o1, o2);
	}

	private Vector sortedElements;
	private int pos;
}
