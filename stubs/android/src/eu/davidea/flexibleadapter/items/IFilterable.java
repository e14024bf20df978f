// Stand-in for FlexibleAdapter 5.0's IFilterable: an item that says whether it passes the filter.
package eu.davidea.flexibleadapter.items;

import java.io.Serializable;

public interface IFilterable {
    boolean filter(Serializable constraint);
}
