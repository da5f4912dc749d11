package com.adventnet.topology;

/** <p> Description of the table <code>RESOURCES</code>.
  *  Column Name and Table Name of  database table  <code>RESOURCES</code> is mapped
  * as static final variables.</p>
  *   */
public final class RESOURCES
{
    /**
     * Private constructor, so the class only holds constants and is never instantiated.
     */
    private RESOURCES()
    {
    }

    /**
     * Mixed-case table name. The _IDX values run 1 to 5 in column order, so a column added in
     * between needs the later indexes renumbered.
     */
    public static final String TABLE="Resources";
    /**
     * Same column name as INETSERVICE.RESOURCEID.
     */
    public static final String RESOURCEID= "RESOURCEID" ;

    /*
    * The index position of the column RESOURCEID in the table.
    */
    public static final int RESOURCEID_IDX = 1;

    public static final String RESOURCENAME= "RESOURCENAME" ;

    /*
    * The index position of the column RESOURCENAME in the table.
    */
    public static final int RESOURCENAME_IDX = 2;

    public static final String DISPLAYTYPE= "DISPLAYTYPE" ;

    /*
    * The index position of the column DISPLAYTYPE in the table.
    */
    public static final int DISPLAYTYPE_IDX = 3;

    /** <p> Simulated or discovered </p> */
    public static final String SIMULATED= "SIMULATED" ;

    /*
    * The index position of the column SIMULATED in the table.
    */
    public static final int SIMULATED_IDX = 4;

    public static final String CREATIONTIME= "CREATIONTIME" ;

    /*
    * The index position of the column CREATIONTIME in the table.
    */
    public static final int CREATIONTIME_IDX = 5;

}
