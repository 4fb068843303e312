/*
 * Keeps a table of logged-in users and shows their names in a scrolling list. Each user, keyed by
 * UID, holds a table of the SIDs of the sheets they are logged in from. login adds a sheet and
 * creates the user if needed, and logout removes a sheet and drops the user once no sheets remain.
 * Both then rebuild the whole list through setUsersInfo.
 */
package kd;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UsersInfo extends JPanel {
    /**
     * Maps a boxed UID to its UserInfo; an entry stays only while its sheet table is non-empty.
     */
    Hashtable    users = new Hashtable();
    JList        lstUserInfo = new JList();
    JScrollPane  scpUserInfo = new JScrollPane(lstUserInfo);

    public UsersInfo() {
        setLayout(new BorderLayout());
        setUsersInfo();
        scpUserInfo.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scpUserInfo.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scpUserInfo);
    }

    public void login(User user, FNodeSheet fns) {
        Integer UID = new Integer(user.UID);
        UserInfo ui;
        // Reuse the existing record so that logging in from a second sheet adds an SID instead of
        // replacing the user.
        if (users.containsKey(UID)) {
            ui = (UserInfo)(users.get(UID));
        } else {
            ui = new UserInfo();
            ui.name = user.name;
            users.put(UID, ui);
        }
        // Keyed by SID, so a repeated login from the same sheet overwrites the name rather than
        // adding a second entry.
        ui.loggedinFNSNames.put(new Integer(fns.SID), fns.getName());
        KDUtil.out("UsersInfo.login: " + ui.name + "," + fns.SID + "," + fns.getName());
        setUsersInfo();
    }

    public void logout(User user, FNodeSheet fns) {
        KDUtil.out("UsersInfo.logout: ");
        Integer UID = new Integer(user.UID);
        // An unknown UID changes nothing, but the list is still refreshed.
        if (users.containsKey(UID)) {
            UserInfo ui = (UserInfo)(users.get(UID));
            ui.loggedinFNSNames.remove(new Integer(fns.SID));
            // For example, a user on sheets 1 and 2 who logs out of 1 keeps {2} and stays listed;
            // logging out of 2 empties the table and removes the user.
            if (ui.loggedinFNSNames.isEmpty()) {
                users.remove(UID);
            }
        }
        setUsersInfo();
    }

    //userinfoの内容をもとにリストのデータを決め直す
    void setUsersInfo() {
        KDUtil.out("UsersInfo.setUsersInfo: ");
        // Built fresh on each call in Hashtable enumeration order, so names are neither sorted nor
        // in login order, and two users with the same name both appear.
        Vector vUsersInfo = new Vector();
        for (Enumeration eu=users.elements(); eu.hasMoreElements();) {
            UserInfo ui = (UserInfo)(eu.nextElement());
            String userName = ui.name;
            vUsersInfo.add(userName);
        }
        lstUserInfo.setListData(vUsersInfo);
    }

    class UserInfo {
        String    name = "xxx";
        Hashtable loggedinFNSNames = new Hashtable();  //SID, NodeSheetName
    }
}
