/*
 * Keeps the command log of one sheet in a table named "s" plus the sheet number, using the
 * connection and helpers inherited from DBConnect. The constructor builds three SQL strings and
 * prepares them once on that connection, and later calls reuse those statements. insertCommand
 * appends a row and returns what getMaxID reports for the CID column. getCommands reads every row
 * whose CID is above a start value, joins each into one PS-separated string and appends them to
 * the caller's array. insertCommand and getCommands both loop and retry for as long as
 * processConnectionError returns true.
 */
package kd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

////////////////////////////////////////////////////////////////////////
// DBSheet Class
////////////////////////////////////////////////////////////////////////
public class DBSheet extends DBConnect
{
  /**
   * Sheet number kept as text because it is only ever concatenated into messages and into each
   * command string built by getCommands.
   */
  String SID;
  /**
   * Column name handed to getMaxID after each insert.
   */
  String CID = "CID";

  String tableName;
  String sqlpsInsertCommand;
  String sqlpsGetCommand;
  String sqlpsGetOIDs;

  PreparedStatement psInsertCommand;
  PreparedStatement psGetCommand;
  PreparedStatement psGetOIDs;


  /**
   * Serialises getCommands callers, since they all share psGetCommand, its parameter and its
   * result set.
   */
  Object lockGetCommands = new Object();



  ////////////////////////////////////////////////////////////////
  // Contructures
  ////////////////////////////////////////////////////////////////
  public DBSheet(){}

  public DBSheet(String server, String db,
                 String username, String password, int SID)
  {
    super(server, db, username, password);

    // For example, SID 7 gives "7" here and the table name "s7" below.
    this.SID = Integer.toString(SID);

    // s##
    tableName = "s"+SID;



    //////// SQLs ////////

    // insertion
    // INSERT INTO s##
    // (UID, OID, op, param)
    // VALUES(?,?,?,?)
    sqlpsInsertCommand
      = "INSERT INTO "+tableName+" (UID, OID, op, param)"
      + " VALUES(?,?,?,?)";


    // getting new commands
    // SELECT CID, UID, OID, op, param
    // FROM s##
    // WHERE CID>?
    sqlpsGetCommand
      = "SELECT CID, UID, OID, op, param FROM s" + SID + " WHERE CID>?";


    // gettin OIDs
    // SELECT op, OID, param
    // FROM s##
    // WHERE op IN(the node, image node, group, link and objects creation ops)
    sqlpsGetOIDs
      = "SELECT op, OID, param FROM "+tableName
      + " WHERE op IN("
      + "'"  + KDAction.CreateNode       + "', "
      + "'"  + KDAction.CreateImageNode  + "', "
      + "'"  + KDAction.CreateGroup      + "', "
      + "'"  + KDAction.CreateLink       + "', "
      + "'"  + KDAction.CreateObjects    + "'"
      +")";

    // Runs last because it needs all three SQL strings set above; if it fails, the statements stay
    // null and later calls fall into their retry paths.
    preparePreparedStatement();
  }


  ////////////////////////////////////////////////////////////////
  // connection function
  ////////////////////////////////////////////////////////////////

  // prepareStatement
  public void preparePreparedStatement()
  {
    try
    {
      psInsertCommand = connect.prepareStatement(sqlpsInsertCommand);
      psGetCommand = connect.prepareStatement(sqlpsGetCommand);
      psGetOIDs = connect.prepareStatement(sqlpsGetOIDs);
      System.out.println("  DBSheet.preparePreparedStatement() SID=" + SID);
    }
    catch(SQLException ex)
    {
      System.out.println("  Error in DBSheet.preparePreparedStatement()"
                        + " SID=" + SID + ", errorCode=" + ex.getErrorCode());
    }
    catch(NullPointerException ex)
    {
      // Reached when the inherited connection is null, so no statement could be prepared.
      System.out.println("  Error in DBSheet.preparePreparedStatement()"
                        + " SID=" + SID + ", no connection");
    }
  }



  ////////////////////////////////////////////////////////////////
  // inserting command
  ////////////////////////////////////////////////////////////////
  public int insertCommand(int UID, String OID, String op, String param)
  {
    // Stays -1 if the loop ends because processConnectionError gives up.
    int maxCID = -1;
    int count = 0;
    boolean notYetExecused = true;
    while(notYetExecused)
    {
      try
      {
        psInsertCommand.setInt(1, UID);
        psInsertCommand.setString(2, OID);
        psInsertCommand.setString(3, op);
        psInsertCommand.setString(4, param);

        psInsertCommand.executeUpdate();
        maxCID = getMaxID(tableName, CID);
        notYetExecused = false;

      }
      catch(Exception e)
      {
        maxCID = -1;
        // count++ passes the attempt number, starting at 0, so processConnectionError can decide
        // when to stop retrying.
        notYetExecused = processConnectionError(
          e, count++,
          "insertCommand("+SID+")", "insertCommand("+SID+")");
      }
    }

    return maxCID;
  }




  ////////////////////////////////////////////////////////////////
  // getting commands
  ////////////////////////////////////////////////////////////////
  public int getCommands(int startCID, StringDynamicArray commands)
  {
    // Commandsをsynchronizeする。
    synchronized(lockGetCommands)
    {
      int count = 0;
      int maxCID = -1;
      boolean notYetExecused = true;

      ResultSet rs = null;
      while(notYetExecused)
      {
        try
        {
          psGetCommand.setInt(1, startCID);

          rs = psGetCommand.executeQuery();

          // Rows are first gathered in a local array, so a failure partway through the read adds
          // nothing to the caller's commands and a retry does not duplicate rows.
          StringDynamicArray selectedCommands = new StringDynamicArray(20);
          while(rs.next())
          {
            // Ends as the CID of the last row returned; with no rows it stays -1.
            maxCID = rs.getInt(1);

            // Each entry is SID, CID, UID, OID, op and param joined by PS, e.g. for SID 7 and CID
            // 12: "7" PS "12" PS UID PS OID PS op PS param.
            selectedCommands.add(SID + PS + maxCID + PS
              + rs.getInt(2) + PS + rs.getString(3) + PS
              + rs.getString(4) + PS + rs.getString(5));
          }
          rs.close();

          // selectedCommandsをcommandsにコピー
          for(int i=0; i<selectedCommands.size(); i++)
          {
            commands.add(selectedCommands.get(i));
          }

          notYetExecused = false;
        }
        catch(Exception e)
        {
          maxCID = -1;
          System.out.print("----- DBSheet.getCommands("+SID+")"
            + " close()\n        ");
          // Each close has its own try, so a null rs or an already broken object does not stop the
          // others from being closed.
          try{rs.close(); System.out.print("rs, ");}catch(Exception ex){}
          try{psInsertCommand.close(); System.out.print("psInsertCommand, ");}catch(Exception ex){}
          try{psGetCommand.close(); System.out.print("psGetCommand, ");}catch(Exception ex){}
          try{psGetOIDs.close(); System.out.print("psGetOIDs, ");}catch(Exception ex){}
          try{connect.close(); System.out.print("connect, ");}catch(Exception ex){}
          System.out.print("\n");
          notYetExecused = processConnectionError(
            e, count++,
            "getCommands("+SID+")", "getCommands("+SID+") startCID="+startCID);
        }
      }
      // The caller can pass a non-negative result back as the next startCID to read only newer
      // rows.
      return maxCID;
    }
  }



  ////////////////////////////////////////////////////////////////
  // getting OIDs
  ////////////////////////////////////////////////////////////////
  public ResultSet getOIDs()
  {
    try
    {
      // The caller owns the returned ResultSet and must close it; null is returned if the query
      // fails.
      return psGetOIDs.executeQuery();
    }
    catch(SQLException ex)
    {
      System.out.println("  Error in DBSheet.getOIDs()"
                       + " SID=" + SID + ", errorCode=" + ex.getErrorCode());
      return null;
    }
  }

}
