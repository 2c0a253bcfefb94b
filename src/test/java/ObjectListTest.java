/*
 * Checks that add fills the null slot left by removeAt before growing the list, so count is 2
 * after two adds, a removal and another add, and that clear sets count to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectListTest {
    @Test
    public void clearedSlotIsReusedBeforeTheListGrows() {
        ObjectList list = new ObjectList();
        Object a = "a", b = "b", c = "c";
        list.add(a);
        list.add(b);
        list.removeAt(0);
        assertNull(list.get(0));
        list.add(c);
        assertEquals(2, list.count);
        assertSame(c, list.get(0));
        assertSame(b, list.get(1));
        list.clear();
        assertEquals(0, list.count);
    }
}
