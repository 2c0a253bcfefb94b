/**
 * Growable list that reuses null slots. removeAt only clears a slot, so callers iterating up to
 * count must skip nulls.
 */
public final class ObjectList
{
    private Object[] items;
    public int count;

    public ObjectList()
    {
        items = new Object[1];
        items[0] = null;
        count = 0;
    }

    public final void add(Object item)
    {
        int i = items.length;
        // Scans from the end for a free slot before growing. count only increases when the slot is
        // at or past count.
        while(--i >= 0)
        {
            if(items[i] == null)
            {
                items[i] = item;
                if(i >= count)
                    count++;
                return;
            }
        }

        if(count == items.length)
        {
            // Grows by one slot at a time, so each add to a full list copies the whole array.
            Object[] buf = new Object[items.length + 1];
            System.arraycopy(items, 0, buf, 0, items.length);
            items = buf;
        }
        items[count] = item;
        count++;
    }

    public final Object get(int i)
    {
        return items[i];
    }

    public final void removeAt(int i)
    {
        items[i] = null;
    }

    public final void clear()
    {
        if(items == null)
            return;

        for(int i = 0; i < items.length; i++)
            items[i] = null;

        items = new Object[1];
        count = 0;
    }
}
