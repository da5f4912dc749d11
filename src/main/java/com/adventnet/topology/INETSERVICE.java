package com.adventnet.topology;

/** <p> Description of the table <code>INETSERVICE</code>.
  *  Column Name and Table Name of  database table  <code>INETSERVICE</code> is mapped
  * as static final variables.</p>
  *   */
public final class INETSERVICE
{
    private INETSERVICE()
    {
    }

    /**
     * Table name keeps mixed case, unlike the upper-case column names; the _IDX values count
     * columns from 1.
     */
    public static final String TABLE="InetService";
    public static final String RESOURCEID= "RESOURCEID" ;

    /*
    * The index position of the column RESOURCEID in the table.
    */
    public static final int RESOURCEID_IDX = 1;

    public static final String PORT= "PORT" ;

    /*
    * The index position of the column PORT in the table.
    */
    public static final int PORT_IDX = 2;

}
