/* Stand-in for the server framework's bean life cycle: the container initializes each bean it creates. */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataObject;

public interface Initializable {
    void initialize(DataObject dataObject) throws Exception;
}
