/*
 * Generic callback that receives a whole list of items at once.
 */
package app.ui2;

import java.util.List;

public interface ListConsumer<T> {
   public void accept(List<T> items);
}
