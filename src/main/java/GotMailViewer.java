/*
 * Runs a mail MIDlet: startup loads the settings and account records, shows a splash and an
 * optional lock password, and then a main menu leads to receiving, composing, account, contact and
 * settings screens. Screens report their commands to commandAction, which branches first on the
 * screen shown and then on the command. onClientEvent receives progress from the shared MailClient
 * and finishes the job named by pendingAction: 1 header fetch, 2 purge, 3 message open, 4 send.
 * Fetched header pages stack in messagePages, deletion marks collect in deletedItems, and contacts
 * stay in a sorted vector whose order every contact List mirrors row for row. Settings, account
 * and contacts are record stores written with DataOutputStream and read back in the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the command listener for its own screens, as the MailClient's progress listener, and as
 * the record comparator that orders contact records when they are enumerated.
 */
public class GotMailViewer extends MIDlet
   implements CommandListener, ClientListener, RecordComparator
{
   /**
    * Main menu row after commandAction's shift past the missing Register row; addContact tests for
    * 3 to decide whether the Contacts manager list or the compose pickers get the new row.
    */
   private int menuIndex;
   /**
    * Response size limit in KB, where 0 means none; it is stored after the settings bytes as a
    * short and handed to the client in bytes while receiving.
    */
   private int sizeLimitKb = 0;
   /**
    * Optional lock password asked for at startup; a blank or all-space value skips the prompt. It
    * is saved inside the settings record.
    */
   private String password = "";
   private Form passwordForm;
   /**
    * Screen that Back leads to from the client view once page history is empty; null makes Back
    * show the message list instead.
    */
   private Displayable backScreen;
   /**
    * Whether the client view is serving a mail job; onClientEvent finishes pendingAction work only
    * while this is true.
    */
   private boolean receiving;
   /**
    * Parallel stacks of visited client pages: each history entry is a method prefix character
    * followed by the URL, and historyParams holds that page's parameters at the same index.
    */
   private Vector history, historyParams;
   /**
    * Set while Back reloads a page from history, so the reloaded page is not pushed onto history a
    * second time.
    */
   private boolean skipHistory;
   /**
    * True until the first page after prepareClientScreen finishes loading, so the starting page
    * never enters history and Back from it leaves the client view.
    */
   private boolean startingPage;
   /**
    * Set for device profiles 1 to 3; form labels are then appended as separate string items, which
    * shifts the item indexes the settings and advanced handlers read.
    */
   private boolean compactForms = false;

   /**
    * Shared commands; the third argument is the MIDP priority, where lower numbers are more
    * important, e.g. Back at 1 ranks ahead of Exit at 999.
    */
   static final Command
      exitCommand = new Command("Exit", Command.EXIT, 999),
      selectCommand = new Command("Select", Command.SCREEN, 2),
      okCommand = new Command("OK", Command.OK, 2),
      backCommand = new Command("Back", Command.BACK, 1),
      cancelCommand = new Command("Cancel", Command.CANCEL, 1),
      editCommand = new Command("Edit", Command.SCREEN, 500),
      stopCommand = new Command("Stop", Command.SCREEN, 999),
      openCommand = new Command("Open", Command.SCREEN, 10),
      sendCommand = new Command("Send", Command.SCREEN, 900),
      defaultsCommand = new Command("Defaults", Command.SCREEN, 990),
      newCommand = new Command("New", Command.SCREEN, 490),
      deleteCommand = new Command("Delete", Command.SCREEN, 510),
      bodyCommand = new Command("Body", Command.SCREEN, 900);
   /**
    * Not final because its label carries the messages-per-display count; it is rebuilt each time
    * that setting changes, e.g. "Next 10".
    */
   static Command nextCommand;
   static final Command
      detailsCommand = new Command("Details", Command.SCREEN, 400),
      undeleteCommand = new Command("Undelete", Command.SCREEN, 520),
      purgeCommand = new Command("Purge", Command.SCREEN, 530),
      replyCommand = new Command("Reply", Command.SCREEN, 301),
      replyAllCommand = new Command("Reply All", Command.SCREEN, 302),
      forwardCommand = new Command("Forward", Command.SCREEN, 303),
      messagesCommand = new Command("Messages", Command.SCREEN, 300),
      toCommand = new Command("To", Command.SCREEN, 301),
      ccCommand = new Command("Cc", Command.SCREEN, 302),
      bccCommand = new Command("Bcc", Command.SCREEN, 303),
      advancedCommand = new Command("Advanced", Command.SCREEN, 900);
   /**
    * Soft-key commands of the message view; they are set as left and right commands when a message
    * is opened and cleared for non-mail pages.
    */
   private static final Command
      fullImageCommand = new Command("Full Image", Command.SCREEN, 6969),
      ocrImageCommand = new Command("OCR Image", Command.SCREEN, 6970)
   ;

   private Form homeForm;
   static Display display;
   static byte[] defaultSettings = new byte[] {
      // Show images, messages per display, header display, small fonts, start in INBOX, port
      1,               10,            1,        0,            0,              2
   };
   /**
    * Live settings read from and saved to record 1 of the Settings store in the layout of
    * defaultSettings; index 2 is 0 for From, 1 for Subject, 2 for both, and index 5 is 0 for port
    * 80, 1 for port 8080 and 2 for not yet chosen.
    */
   static byte[] settings = new byte[] { 1, 10, 1, 0, 0, 2 };
   private Form settingsForm, advancedForm;

   /**
    * Contacts sorted by display label; each contact List shows them in this order, so a List row
    * index is used directly as an index into this vector.
    */
   private Vector contacts = new Vector();
   /**
    * Guards loadContacts so the store is read once per run; later changes go through addContact
    * and the contact form's delete path.
    */
   private boolean contactsLoaded = false;


   private List contactList;
   /**
    * contactOrigin is where OK leads from a picker and decides whether Edit loads a contact;
    * contactReturn is where Back, or Cancel with no contacts left, leads.
    */
   private Displayable contactReturn, contactOrigin;
   private Form contactForm;
   private Form accountForm;
   private MailClient client;
   public static List mainMenu;
   /**
    * Job finished by the next stage-16 completion: 1 header fetch, 2 purge, 3 message open, 4
    * send.
    */
   private int pendingAction;
   private String userName = null;
   private String accountPassword = null;
   private String displayName, signature;
   /**
    * 0 sends HTML and 1 plain text, matching the row index of the "Send email as" choice.
    */
   private byte sendFormat = 0;
   /**
    * 1 makes fetchInbox use the secure IMAP scheme; it is only saved as 1 when the client has an
    * id.
    */
   private byte secureReceive = 0;
   /**
    * Header range handed to fetchHeaders; resetFetchState sets -1 and minus the page size, and
    * Next derives both from the last shown message id.
    */
   private int rangeStart, rangeEnd;
   /**
    * Stack of fetched header pages, each a MailItem array; the last element is the page on screen
    * and Back pops it.
    */
   private Vector messagePages;
   private List messageList;
   /**
    * Row to reselect when the list is next rebuilt, e.g. on return from an opened message; a reply
    * also uses it to find the original message. -1 means none.
    */
   private int selectedMessageIndex = -1;
   /**
    * Where the alert's OK (alertReturn) and Cancel (alertBack) lead; a non-null alertBack turns
    * the alert into a confirmation whose OK re-enters that screen.
    */
   private Displayable alertReturn, alertBack;
   private Form alertForm;
   private String imapUrl;
   /**
    * Reply, Reply All or Forward command that began the current draft, or null for a fresh
    * message.
    */
   private Command pendingReply;
   /**
    * Multi-select pickers of the current draft, built on first use and kept so ticks survive
    * reopening; showComposeSubject drops them for each new draft.
    */
   private List toList, ccList, bccList;
   /**
    * Screen the compose flow returns to when it is left without sending.
    */
   private Displayable messageReturn;
   private TextBox subjectBox, bodyBox;
   private MailItem draft;
   /**
    * Recipients prefilled by Reply or Reply All; they are used only while the matching picker has
    * not been opened.
    */
   private EmailAddress[] toAddresses, ccAddresses;
   /**
    * MailItems marked for deletion, possibly from several folders; Receive creates an empty vector
    * each time.
    */
   private Vector deletedItems;
   private Form purgeForm, exitForm;
   /**
    * Folder name of the purge in progress, inserted into the result message.
    */
   private String purgeFolder;

   /**
    * Row icons for the message list; all are loaded in one try in the constructor, so an image
    * after a failed load stays null and its rows show no icon.
    */
   private static Image attachmentIcon, folderIcon, deletedIcon;

   /**
    * Builds the splash form; a failed image load skips the remaining images but the text is still
    * appended.
    */
   public GotMailViewer()
   {
      homeForm = new Form(null);
      try
      {
         homeForm.append(Image.createImage("/r.png"));
         deletedIcon = Image.createImage("/d.png");
         attachmentIcon = Image.createImage("/n.png");
         folderIcon = Image.createImage("/f.png");
      }
      catch (IOException ioe)
      {}
      homeForm.append("\nGotMailViewer 3.0\nby Acme Mobile");
      homeForm.addCommand(okCommand);
      homeForm.setCommandListener(this);
   }

   /**
    * Drops references to transient screens and compose state; it runs whenever the main menu is
    * shown through showScreen and before the secure-receive alert.
    */
   private void clearState()
   {
      history = null;
      historyParams = null;
      settingsForm = null;
      advancedForm = null;
      contactList = null;
      contactReturn = contactOrigin = null;
      contactForm = null;
      accountForm = null;
      messagePages = null;
      messageList = null;
      alertForm = null;
      alertReturn = alertBack = null;
      messageReturn = null;
      subjectBox = bodyBox = null;
      draft = null;
      toAddresses = ccAddresses = null;
      deletedItems = null;
      purgeForm = null;
      exitForm = null;
   }

   /**
    * Showing the main menu through here discards per-task state first, so a later task starts with
    * no stale forms, pickers or pages.
    */
   private void showScreen(Displayable screen)
   {
      if (screen == mainMenu)
      {
         clearState();
      }
      display.setCurrent(screen);
   }

   private void showMainMenu()
   {
      showScreen(mainMenu);
   }

   /**
    * A null, empty or all-space password goes straight to the main menu; otherwise the password
    * form is shown and commandAction compares the entry to it.
    */
   private void checkPassword()
   {
      if ((password == null) || (password.trim().length() == 0))
      {
         showMainMenu();
      }
      else
      {
         passwordForm = new Form("Enter Password");
         passwordForm.append(new TextField("GotMailViewer password: ",
            null, 32, TextField.PASSWORD));
         passwordForm.setCommandListener(this);
         passwordForm.addCommand(okCommand);
         passwordForm.addCommand(exitCommand);
         display.setCurrent(passwordForm);
      }
   }

   /**
    * Readies the shared client view for a new job and returns it for display: strips commands left
    * by earlier jobs, applies font and repaint settings, sets the size limit and clears page
    * history. backScreen becomes where Back leads once history is empty.
    */
   private MailClient prepareClientScreen(Displayable parentScreen,
      boolean receiving)
   {
      backScreen = parentScreen;
      this.receiving = receiving;

      client.removeCommand(purgeCommand);
      client.removeCommand(replyCommand);
      client.removeCommand(forwardCommand);
      client.removeCommand(replyAllCommand);
      client.removeCommand(detailsCommand);
      client.removeCommand(backCommand);
      client.removeCommand(stopCommand);
      client.removeCommand(messagesCommand);

      // Image soft keys belong to mail viewing only, so pages such as Register and the guide lose
      // them.
      if (!receiving)
      {
         client.removeCommand(fullImageCommand);
         client.setLeftCommand(null);
         client.removeCommand(ocrImageCommand);
         client.setRightCommand(null);
      }

      client.addCommand(backCommand);
      // Setting 3 picks small or medium proportional font; auto repaint follows the images setting
      // at index 0.
      client.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
         (settings[3] == 1) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
      client.setAutoRepaint(settings[0] == 1);

      if (receiving)
      {
         // Limit converted from KB to bytes, e.g. 20 KB gives 20480; an unset limit gives 0.
         client.setTimeout(sizeLimitKb * 1024);
      }
      else
      {
         client.setTimeout(0);
      }

      // A new job starts with empty history, and its first finished page is treated as the
      // starting page.
      history = null;
      historyParams = null;
      skipHistory = false;
      startingPage = true;

      return client;
   }

   /**
    * Progress callback from the client. Stage 64 finishing or any error removes Stop; stage 16 at
    * 100 percent finishes the pending mail job; stage 1 drives the Stop command and the Back
    * history for page loads.
    */
   public void onClientEvent(int stage, int progress, Throwable error)
   {
      // An error returns here, before any job handling, so a failed job leaves the client screen
      // on display.
      if ((error != null) || (progress >= 100) && (stage == 64))
      {
         client.removeCommand(stopCommand);
         return;
      }
      if (stage == 16)
      {
         // Skipped unless a mail job is running, so completions from Register or guide pages never
         // trigger these actions.
         if ((progress == 100) && receiving)
         {
            switch (pendingAction)
            {
               case 1:
               {
                  // Trailing empty slots are cut off; a page with no items at all becomes null and
                  // leads to an alert instead of an empty list.
                  MailItem[] items = client.getPageItems();
                  items = trimMessages(items);
                  if (items == null)
                  {
                     String status = client.getErrorMessage();
                     if (status == null)
                        status = "No more messages were found";
                     // With both targets null, OK on this alert calls showMessageList, which shows
                     // the previous page or moves on to the purge prompt or main menu.
                     showAlert("Messages", status, null, null);
                  }
                  else
                  {
                     messagePages.addElement(items);
                     showMessageList();
                  }
                  break;
               }
               case 2:
               {
                  String status = client.getPurgeStatus();
                  if (status != null)
                  {
                     status = "All marked messages were successfully purged" +
                        " from the {0} folder.";
                  }
                  else
                  {
                     status = "There was a problem purging some of the marked" +
                        " messages from the {0} folder.";
                  }
                  // {0} is replaced by the purged folder name. Clearing messagePages makes the
                  // alert's OK reach showMessageList's empty branch, which prompts again while
                  // marks in other folders remain.
                  status = client.formatMessage(status, purgeFolder);
                  messagePages = null;
                  showAlert("Purge Results", status, null, null);
                  break;
               }
               case 3:
               {
                  // Reply, forward, details and return to the list need a loaded message, so they
                  // appear only once it has opened.
                  client.addCommand(replyCommand);
                  client.addCommand(replyAllCommand);
                  client.addCommand(forwardCommand);
                  client.addCommand(detailsCommand);
                  client.addCommand(messagesCommand);
                  break;
               }
               case 4:
               {
                  // A null send status counts as failure; the client's error text is shown and the
                  // alert leads back to the body box so the draft can be fixed and resent.
                  String status = client.getSendStatus();
                  boolean isError = false;
                  if (status == null)
                  {
                     isError = true;
                     status = client.getErrorMessage();
                  }
                  else if (status.equals("sent"))
                  {
                     String subject = draft.getSubject();
                     if (subject == null)
                     {
                        subject = "";
                     }
                     status = client.formatMessage(
                        "The message \"{0}\" was sent successfully.", subject);
                  }
                  else
                  {
                     status = "Unknown status of sent message.";
                  }

                  // On success a fresh message returns to the main menu, while a reply leaves the
                  // target null so OK reopens the message list.
                  Screen target = null;
                  if (isError)
                  {
                     target = bodyBox;
                  }
                  else if (pendingReply == null)
                  {
                     target = mainMenu;
                  }
                  showAlert("Send", status, target, null);
               }
            }
         }
      }
      else if (stage == 1)
      {
         // Stage 1 is a page load; Stop is offered from its first progress report.
         if (progress == 0)
         {
            client.addCommand(stopCommand);
         }
         else if (progress >= 100)
         {
            if (skipHistory)
            {
               skipHistory = false;
            }
            else
            {
               // Each finished page except the starting page and history reloads is pushed; the
               // prefix is the first character of pagePrefix or 'G', and Back replays a 'P' or 'p'
               // entry as a POST.
               String url = client.getCurrentUrl();
               if ((url != null) && !startingPage)
               {
                  if (history == null)
                  {
                     history = new Vector();
                     historyParams = new Vector();
                  }
                  char ch = (client.pagePrefix == null) ? 'G' :
                     client.pagePrefix.charAt(0);
                  history.addElement(ch + url);
                  historyParams.addElement(client.currentParams);
               }
               else
               {
                  startingPage = false;
               }
            }
         }
      }
   }

   /**
    * Writes data as record 1 of the named store, creating the store when needed. If data is the
    * settings array itself, the size limit and lock password follow it, giving the layout startApp
    * reads. Write failures are dropped without notice.
    */
   private void saveRecord(byte[] data, String name)
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      boolean error = false;
      try
      {
         dos.write(data, 0, data.length);
         // Identity check: only the settings array gets the extra fields, never the account bytes.
         if (data == settings)
         {
            dos.writeShort(sizeLimitKb);
            dos.writeUTF(password);
         }
         dos.flush();
      }
      catch (IOException e)
      {
         error = true;
      }

      if (!error)
      {
         RecordStore store = null;
         try
         {
            store = RecordStore.openRecordStore(name, true);
            byte[] bytes = baos.toByteArray();
            try
            {
               // Record 1 is replaced when it exists; on the first save setRecord throws
               // InvalidRecordIDException and the record is added, and MIDP gives a new store's
               // first record id 1.
               store.setRecord(1, bytes, 0, bytes.length);
            }
            catch (InvalidRecordIDException ex1)
            {
               store.addRecord(bytes, 0, bytes.length);
            }
         }
         catch (RecordStoreException e1)
         {}
         finally
         {
            try
            {
               if (store != null)
               {
                  store.closeRecordStore();
               }
            }
            catch (RecordStoreException e2)
            {}
         }
      }
   }

   /**
    * Shows contacts. With addTo null it is the manager, an implicit list with Back, Edit and
    * Delete; with To, Cc or Bcc it is a multi-select picker for the draft, built once per draft
    * and prefilled from reply addresses, and nextCommand is added to close it. With no contacts,
    * the New contact form opens at once.
    */
   private void showContactPicker(Command addTo, Command nextCommand,
      Displayable parentScreen, String title, Displayable nextScreen)
   {
      loadContacts();
      int size = contacts.size();
      EmailAddress[] addresses = null;
      if (addTo != null)
      {
         // Prefill addresses are taken only when a picker is first built; Bcc has no reply
         // addresses to tick.
         if (addTo == toCommand)
         {
            if (toList == null)
            {
               toList = new List(title, Choice.MULTIPLE);
               addresses = toAddresses;
            }
            contactList = toList;
         }
         if (addTo == ccCommand)
         {
            if (ccList == null)
            {
               ccList = new List(title, Choice.MULTIPLE);
               addresses = ccAddresses;
            }
            contactList = ccList;
         }
         if (addTo == bccCommand)
         {
            if (bccList == null)
            {
               bccList = new List(title, Choice.MULTIPLE);
            }
            contactList = bccList;
         }
      }
      else
      {
         contactList = new List(title, Choice.IMPLICIT);
      }

      contactOrigin = parentScreen;
      contactReturn = nextScreen;
      contactList.setCommandListener(this);

      // Rows are appended only for the manager or a newly built picker, so a reused picker keeps
      // its rows and ticks. Row i is always contact i here, which the selection and delete code
      // rely on.
      if (((addTo == null) || (contactList.size() == 0)) && (size > 0))
      {
         for (int i = 0; i < contacts.size(); i++)
         {
            Contact contact = (Contact) contacts.elementAt(i);
            String address = contact.address.toLowerCase();
            contactList.append(contactLabel(contact), null);
            if (addresses != null)
            {
               for (int k = 0; k < addresses.length; k++)
               {
                  if (addresses[k].getAddress().toLowerCase().equals(address))
                  {
                     contactList.setSelectedIndex(i, true);
                  }
               }
            }
         }
      }

      contactList.addCommand(newCommand);
      if (addTo == null)
      {
         contactList.addCommand(backCommand);
         contactList.addCommand(editCommand);
         contactList.addCommand(deleteCommand);
      }
      else
      {
         contactList.addCommand(nextCommand);
      }

      if (size == 0)
      {
         commandAction(newCommand, contactList);
      }
      else
      {
         display.setCurrent(contactList);
      }
   }

   /**
    * Base URL is the http scheme, then the JAD Proxy-Host or the fixed fallback host, then ":8080"
    * only when setting 5 is 1, then the "/Web/" path.
    */
   private void applyServerUrl()
   {
      // The JAD's Proxy-Host points the proxy at another machine
      String host = getAppProperty("Proxy-Host");
      client.baseUrl = "http://" + ((host == null) ? "203.0.113.69" : host) +
         ((settings[5] == 1) ? ":8080" : "") + "/Web/";
   }

   /**
    * Two platform name prefixes get port 8080; every other platform, including one reporting no
    * name, gets port 80.
    */
   private void detectPort()
   {
      String platform = System.getProperty("microedition.platform");
      if ((platform != null) && (platform.startsWith("Nokia7650") ||
         platform.startsWith("Nokia3650")))
      {
         settings[5] = 1;
      }
      else
      {
         settings[5] = 0;
      }
   }

   /**
    * Lifecycle entry that the platform may call again after a pause; the client and stored records
    * are set up only on the first call, and the splash or password flow starts only while nothing
    * is displayed yet.
    */
   public void startApp()
   {
      display = Display.getDisplay(this);

      if (client == null)
      {
         client = new MailClient(display);
         client.httpsUrl = "https://proxy1.acme-mobile.example/Web/";
         client.setListener(this);
         client.setCommandListener(this);

         // Device profiles 1 to 3 get forms with labels as separate items.
         compactForms = ((client.deviceProfile == 1) ||
            (client.deviceProfile == 2) ||
            (client.deviceProfile == 3));

         // Reads the settings bytes, size limit and lock password in saved order; a missing store
         // or short record leaves defaults, or values read so far, in place.
         RecordStore store = null;
         try
         {
            store = RecordStore.openRecordStore("Settings", false);
            byte[] bytes = store.getRecord(1);
            DataInputStream dis = new DataInputStream(
               new ByteArrayInputStream(bytes));
            for (int i = 0; i < settings.length; i++)
            {
               settings[i] = dis.readByte();
            }
            sizeLimitKb = dis.readShort();
            password = dis.readUTF();
         }
         catch (Exception e)
         {
         }
         finally
         {
            try
            {
               if (store != null)
               {
                  store.closeRecordStore();
               }
            }
            catch (RecordStoreException e1)
            {}
         }
         // A port setting of 2 means it has not been chosen yet
         if (settings[5] == 2)
         {
            detectPort();
         }
         applyServerUrl();
         // The Next label shows the page size, e.g. "Next 10" for the default setting.
         nextCommand = new Command(client.formatMessage("Next {0}",
            settings[1] + ""), Command.SCREEN, 999);

         store = null;
         try
         {
            // Account fields follow the order the account form writes: user, password, display
            // name, signature, send format, secure receive. A missing store keeps userName null,
            // which sends startup to the account form.
            store = RecordStore.openRecordStore("aol_account", false);
            byte[] bytes = store.getRecord(1);
            try
            {
               DataInputStream dis = new DataInputStream(
                  new ByteArrayInputStream(bytes));
               userName = dis.readUTF();
               accountPassword = dis.readUTF();
               displayName = dis.readUTF();
               signature = dis.readUTF();
               sendFormat = dis.readByte();
               secureReceive = dis.readByte();
            }
            catch (Exception dataEx)
            {
            }
         }
         catch (RecordStoreException ex)
         {
         }
         finally
         {
            try
            {
               if (store != null)
               {
                  store.closeRecordStore();
               }
            }
            catch (RecordStoreException e1)
            {}
         }
      }

      // Built once; the Register row appears only without a client id, which moves every later row
      // down by one.
      if (mainMenu == null)
      {
         mainMenu = new List("GotMailViewer", Choice.IMPLICIT);
         mainMenu.setCommandListener(this);
         mainMenu.append("Receive", null);
         mainMenu.append("Compose", null);
         mainMenu.append("Account", null);
         mainMenu.append("Contacts", null);
         mainMenu.append("Settings", null);
         if (!client.hasClientId)
         {
            mainMenu.append("Register", null);
         }
         mainMenu.append("User's Guide", null);
         mainMenu.append("About", null);
         mainMenu.addCommand(selectCommand);
         mainMenu.addCommand(exitCommand);
      }

      // Only on first display: with a client id the splash is passed by acting as if OK was
      // pressed; otherwise it stays three seconds, and the timer continues only if the splash is
      // still on screen.
      if (display.getCurrent() == null)
      {
         if (homeForm != null)
         {
            if (client.hasClientId)
            {
               commandAction(okCommand, homeForm);
            }
            else
            {
               display.setCurrent(homeForm);
               new Timer().schedule(new TimerTask()
               {
                  public void run()
                  {
                     if (display.getCurrent() == homeForm)
                     {
                        // Same path as the splash OK handler: without a saved account the account
                        // form opens, otherwise the lock check runs.
                        homeForm = null;
                        if (userName == null)
                        {
                           showAccountForm(true);
                        }
                        else
                        {
                           checkPassword();
                        }
                     }
                  }
               }, 3000);
            }
         }
         else
         {
            // With the splash already gone, startup continues straight to the lock check.
            checkPassword();
         }
      }
   }

   /**
    * Reads every contact record once, ordered by compare, keeping each record id so Edit and
    * Delete can remove the record later. Records that fail to parse are skipped; a missing store
    * leaves the vector empty but still marks it loaded.
    */
   private void loadContacts()
   {
      if (!contactsLoaded)
      {
         RecordStore store = null;
         RecordEnumeration enu = null;

         try
         {
            store = RecordStore.openRecordStore("aol_contact", false);
            enu = store.enumerateRecords(null, this, false);
            while (enu.hasNextElement())
            {
               int id = enu.nextRecordId();
               byte[] b = store.getRecord(id);
               DataInputStream dis = new DataInputStream(
                  new ByteArrayInputStream(b));
               try
               {
                  Contact contact = new Contact(this, id, dis.readUTF(),
                     dis.readUTF());
                  contacts.addElement(contact);
               }
               catch (Exception dataEx)
               {
               }
            }
         }
         catch (RecordStoreException ex)
         {
         }
         finally
         {
            if (enu != null)
            {
               enu.destroy();
            }
            try
            {
               if (store != null)
               {
                  store.closeRecordStore();
               }
            }
            catch (RecordStoreException e1)
            {}
         }
         contactsLoaded = true;
      }
   }

   /**
    * Stops any running load on pause except on device profile 3; an OutOfMemoryError raised
    * meanwhile is swallowed.
    */
   public void pauseApp()
   {
      try
      {
         if (client != null)
         {
            if ((client.deviceProfile != 3) &&
               (client != null))
            {
               client.stopLoading();
               client.removeCommand(stopCommand);
            }
         }
      }
      catch (OutOfMemoryError e)
      {}
   }

   public void destroyApp(boolean unconditional)
   {
      if (client != null)
      {
         client.stopLoading();
      }
   }

   /**
    * Builds the IMAP URL from the secure flag and the encoded user name, shows the client view
    * with Back leading to the main menu, and asks for the To, Subject, From, Cc and Date headers
    * of the current range; a null folder is passed on unchanged.
    */
   private void fetchInbox(String folder)
   {
      imapUrl = "imap://";
      if (secureReceive == 1)
      {
         imapUrl = "imaps://";
      }
      imapUrl += MailClient.encodeUser(userName) + '@';
      imapUrl += "imap.aol.com";
      display.setCurrent(prepareClientScreen(mainMenu, true));
      pendingAction = 1;
      client.fetchHeaders(imapUrl, rangeStart, rangeEnd, accountPassword,
         folder, "To:Subject:From:Cc:Date:");
   }

   /**
    * Finds a mark by message id and folder name together, so the same id in another folder is a
    * different mark; returns -1 when the item is unmarked.
    */
   private int indexOfItem(MailItem item)
   {
      int size = deletedItems.size();
      int id = item.getId();
      String name = item.getName();
      for (int i = 0; i < size; i++)
      {
         MailItem test = (MailItem) deletedItems.elementAt(i);
         if ((test.getId() == id) && name.equals(test.getName()))
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * When a send was attempted and compose did not start from the main menu, going back shows the
    * message list; otherwise the screen compose started from is shown.
    */
   private void goBack()
   {
      if ((pendingAction == 4) && (messageReturn != mainMenu))
      {
         showMessageList();
      }
      else
      {
         showScreen(messageReturn);
      }
   }

   /**
    * Leaves compose without asking when the subject is empty and the body is empty or never
    * created; otherwise exitForm asks, its OK calling goBack and Cancel returning to the subject
    * box.
    */
   private void confirmDiscard()
   {
      if ((subjectBox.getString().length() <= 0) &&
         ((bodyBox == null) || (bodyBox.getString().length() <= 0)))
      {
         goBack();
      }
      else
      {
         exitForm = new Form("Go Back?");
         exitForm.append(client.formatMessage("Your email message is unsent." +
            "  Select OK to exit the {0} screen (discards your changes)" +
            " or Cancel to return to your message.",
            subjectBox.getTitle()));
         exitForm.setCommandListener(this);
         exitForm.addCommand(okCommand);
         exitForm.addCommand(cancelCommand);
         display.setCurrent(exitForm);
      }
   }

   /**
    * Rebuilds the list from the top page. With no page left, existing marks lead to the purge
    * prompt for the first marked item's folder, else to the main menu. deletedItems must exist,
    * which Receive sets up.
    */
   private void showMessageList()
   {
      if ((messagePages == null) || (messagePages.size() == 0))
      {
         if (deletedItems.size() > 0)
         {
            purgeForm = new Form("Purge Confirmation");
            purgeForm.append(client.formatMessage("You have messages marked" +
               " for deletion in the {0} folder." +
               " Select Purge to delete now or Back to abort deletion.",
               ((MailItem) deletedItems.elementAt(0)).getName()));
            purgeForm.setCommandListener(this);
            purgeForm.addCommand(purgeCommand);
            purgeForm.addCommand(backCommand);
            display.setCurrent(purgeForm);
         }
         else
         {
            showMainMenu();
         }
         return;
      }
      MailItem[] items = (MailItem[]) messagePages.lastElement();
      int length = items.length;
      byte headerSetting = settings[2];

      messageList = new List("AOL Mail", Choice.IMPLICIT);
      for (int i = 0; i < length; i++)
      {
         if (items[i] != null)
         {
            Image icon = null;
            StringBuffer buffer = new StringBuffer();

            // Type 2 rows are messages: the list title becomes their folder name, a marked row
            // gets the deleted icon, and an unmarked one the attachment icon if it has one. Other
            // rows are subfolders shown by name with the folder icon.
            if (items[i].getType() == 2)
            {
               messageList.setTitle(items[i].getName());
               if (indexOfItem(items[i]) != -1)
               {
                  icon = deletedIcon;
               }
               else
               {
                  if (items[i].hasAttachment())
                  {
                     icon = attachmentIcon;
                  }
               }

               // Header setting 0 shows the sender, 1 the subject, 2 both as "[sender] subject";
               // e.g. setting 2 with sender Ann and subject Hi gives "[Ann] Hi". A sender name is
               // preferred to its address.
               if ((headerSetting == 0) || (headerSetting == 2))
               {
                  EmailAddress from = items[i].getFrom();
                  if (from == null)
                  {
                     buffer.append("(No From)");
                  }
                  else
                  {
                     if (headerSetting == 2)
                     {
                        buffer.append("[");
                     }
                     if (from.getName() != null)
                     {
                        buffer.append(from.getName());
                     }
                     else
                     {
                        buffer.append(from.getAddress());
                     }
                     if (headerSetting == 2)
                     {
                        buffer.append("] ");
                     }
                  }
               }

               if ((headerSetting == 1) || (headerSetting == 2))
               {
                  String subject = items[i].getSubject();
                  if ((subject == null) || (subject.trim().length() == 0))
                  {
                     buffer.append("(No Subject)");
                  }
                  else
                  {
                     buffer.append(subject);
                  }
               }
            }
            else
            {
               icon = folderIcon;
               buffer.append(items[i].getName());
            }
            messageList.append(buffer.toString(), icon);
         }
      }
      // The saved row is restored once and then forgotten; an index past the end of the rebuilt
      // list is ignored.
      if ((selectedMessageIndex != -1) &&
          (selectedMessageIndex < messageList.size()))
      {
         messageList.setSelectedIndex(selectedMessageIndex, true);
         selectedMessageIndex = -1;
      }
      messageList.setCommandListener(this);
      messageList.addCommand(backCommand);
      messageList.addCommand(openCommand);
      messageList.addCommand(detailsCommand);
      messageList.addCommand(deleteCommand);
      messageList.addCommand(undeleteCommand);
      messageList.addCommand(purgeCommand);
      messageList.addCommand(nextCommand);
      display.setCurrent(messageList);
   }

   /**
    * Gives one header line such as "To: a,b" plus a newline, by replacing the last appended comma
    * with a newline; an empty array yields "To:" and a newline, and a null array an empty buffer.
    */
   private StringBuffer formatAddresses(String label,
      EmailAddress[] addresses)
   {
      StringBuffer buffer = new StringBuffer();
      if (addresses != null)
      {
         buffer.append(label + ": ");
         for (int i = 0; i < addresses.length; i++)
         {
            buffer.append(addresses[i].toString() + ',');
         }
         buffer.setCharAt(buffer.length() - 1, '\n');
      }
      return buffer;
   }

   private void showAlert(String title, String message, Displayable nextScreen,
      Displayable backScreen)
   {
      alertReturn = nextScreen;
      alertBack = backScreen;
      alertForm = new Form(title);
      alertForm.append(message);
      alertForm.setCommandListener(this);
      alertForm.addCommand(okCommand);
      if (alertBack != null)
      {
         alertForm.addCommand(cancelCommand);
      }
      display.setCurrent(alertForm);
   }

   /**
    * Requests the newest page, with -1 and minus the page size, e.g. -1 and -10, and empties the
    * page stack.
    */
   private void resetFetchState()
   {
      rangeStart = -1;
      rangeEnd = -settings[1];
      messagePages = new Vector();
   }

   private String contactLabel(Contact contact)
   {
      String label = contact.name;
      if ((label == null) || (label.trim().length() == 0))
      {
         label = contact.address;
      }
      return label;
   }

   /**
    * Reads the selected row of the top page from messageList, also when called from the message
    * view, where the list still holds the opened message's row.
    */
   private void showDetails(Displayable nextScreen)
   {
      StringBuffer buffer = new StringBuffer();
      MailItem item = ((MailItem[]) messagePages.lastElement())
         [messageList.getSelectedIndex()];
      if (item.getType() == 2)
      {
         if (item.getFrom() != null)
         {
            buffer.append("From: " + item.getFrom() + '\n');
         }
         buffer.append(formatAddresses("To", item.getTo()));
         buffer.append(formatAddresses("Cc", item.getCc()));
         if (item.getSubject() != null)
         {
            buffer.append("Subject: " + item.getSubject() + '\n');
         }
         if (item.getHeader("Date") != null)
         {
            buffer.append("Date: " + item.getHeader("Date") +
               '\n');
         }
      }
      else
      {
         buffer.append("Name: " + item.getName() + '\n');
      }
      showAlert("Details", buffer.toString(), nextScreen, null);
   }

   /**
    * Purges only marks in the first mark's folder and removes them from deletedItems; e.g. marks
    * inbox#3, sent#7, inbox#9 send ids 3 and 9 and keep sent#7 for the next prompt. The first pass
    * counts to size the id array; the second removes in place and advances only past kept items.
    */
   private void purgeDeleted()
   {
      int size = deletedItems.size();
      if (size > 0)
      {
         String name = ((MailItem) deletedItems.elementAt(0)).getName();
         int matches = 1;
         for (int i = 1; i < size; i++)
         {
            if (name.equals(((MailItem) deletedItems.elementAt(i)).getName()))
            {
               matches++;
            }
         }
         int[] ids = new int[matches];
         int k = 0;
         for (int i = 0; i < size; )
         {
            if (name.equals(((MailItem) deletedItems.elementAt(i)).getName()))
            {
               ids[k++] = ((MailItem) deletedItems.elementAt(i)).getId();
               deletedItems.removeElementAt(i);
               size--;
            }
            else
            {
               i++;
            }
         }

         // The client view's Back leads to the main menu, and completion is finished as pending
         // action 2.
         display.setCurrent(prepareClientScreen(mainMenu, true));
         pendingAction = 2;
         purgeFolder = name;
         client.deleteMessages(ids, imapUrl, accountPassword, name);
      }
      else
      {
         display.setCurrent(new Alert("Purge",
            "No messages were marked for deletion", null, AlertType.INFO));
      }
   }

   private void toggleDelete(Displayable nextScreen, boolean undelete)
   {
      int selectedIndex = messageList.getSelectedIndex();
      MailItem selectedItem = ((MailItem[]) messagePages.lastElement())
         [selectedIndex];
      // Type 1 rows are subfolders and can be neither marked nor unmarked.
      if (selectedItem.getType() == 1)
      {
         display.setCurrent(new Alert("Delete",
            (undelete ? "Cannot undelete" : "Cannot delete") +
            " a subfolder", null, AlertType.ERROR));
      }
      else
      {
         // An unmark restores the attachment icon if the message has one; a mark sets the deleted
         // icon.
         int delIndex = indexOfItem(selectedItem);
         // Only act when the item is currently in the opposite state
         if (undelete == (delIndex != -1))
         {
            Image icon = null;
            if (undelete)
            {
               deletedItems.removeElementAt(delIndex);
               if (selectedItem.hasAttachment())
               {
                  icon = attachmentIcon;
               }
            }
            else
            {
               deletedItems.addElement(selectedItem);
               icon = deletedIcon;
            }
            messageList.set(selectedIndex, messageList.getString(selectedIndex),
               icon);
         }
      }
   }

   /**
    * Maps ticked rows to addresses through the same index in contacts; returns null for a missing
    * or empty list or one with nothing ticked.
    */
   private EmailAddress[] collectSelectedContacts(List list)
   {
      if ((list == null) || ((list.size() == 0)))
      {
         return null;
      }
      int size = list.size();
      boolean[] flags = new boolean[size];
      int count = list.getSelectedFlags(flags);
      if (count == 0)
      {
         return null;
      }
      EmailAddress[] addresses = new EmailAddress[count];
      int k = 0;
      for (int i = 0; i < size; i++)
      {
         if (flags[i])
         {
            Contact contact = (Contact) contacts.elementAt(i);
            addresses[k++] = new EmailAddress(contact.address, contact.name);
         }
      }
      return addresses;
   }

   /**
    * Adds each reply address missing from contacts, compared in lower case; a missing name is
    * stored as empty so the address becomes the label.
    */
   private void saveNewContacts(EmailAddress[] addresses)
   {
      if (addresses != null)
      {
         for (int i = 0, size = addresses.length; i < size; i++)
         {
            String address = addresses[i].getAddress().toLowerCase();
            int count = contacts.size();
            int k;
            for (k = 0; k < count; k++)
            {
               Contact contact = (Contact) contacts.elementAt(k);
               if (contact.address.toLowerCase().equals(address))
               {
                  break;
               }
            }
            if (k == count)
            {
               String name = addresses[i].getName();
               if (name == null)
               {
                  name = "";
               }
               addContact(name, addresses[i].getAddress());
            }
         }
      }
   }

   /**
    * Pickers not built yet are null and skipped; they pick up the contact when first filled from
    * the vector.
    */
   private void insertContactItem(List list, int index, Contact contact)
   {
      if (list != null)
      {
         list.insert(index, contactLabel(contact), null);
      }
   }

   /**
    * Saves a new contact record and inserts the contact at its sorted place in contacts by binary
    * search on labels, keeping open lists in step. A serialisation failure is ignored and whatever
    * was written is saved.
    */
   private void addContact(String name, String address)
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try
      {
         dos.writeUTF(name);
         dos.writeUTF(address);
         dos.flush();
      }
      catch (IOException e)
      {
      }
      RecordStore store = null;
      try
      {
         store = RecordStore.openRecordStore("aol_contact", true);
         byte[] bytes = baos.toByteArray();
         Contact contact = new Contact(this, -1, name, address);
         contact.recordId = store.addRecord(bytes, 0, bytes.length);

         // Example: inserting Cat into [Ann, Bob, Dan] probes Bob (result 1, left becomes 2), then
         // Dan (result -1, right becomes 1), and the loop ends with mid 2.
         int left = 0, right = contacts.size() - 1, mid = 0, result = 0;
         String contactName = contactLabel(contact);
         while (left <= right)
         {
            mid = (right + left) / 2;
            Contact test = (Contact) contacts.elementAt(mid);
            result = compareNames(contactName, contactLabel(test));
            if (result == 1)
            {
               left = mid + 1;
            }
            else if (result == -1)
            {
               right = mid - 1;
            }
            else
            {
               break;
            }
         }
         // mid is the last probe; if the new label sorted after it, the slot is one further on. An
         // empty vector inserts at 0, and an equal label goes before its match.
         if (result == 1)
         {
            mid++;
         }
         contacts.insertElementAt(contact, mid);

         // From the Contacts screen the manager list gets the row; otherwise each picker already
         // built does.
         if (menuIndex == 3)
         {
            insertContactItem(contactList, mid, contact);
         }
         else
         {
            insertContactItem(toList, mid, contact);
            insertContactItem(ccList, mid, contact);
            insertContactItem(bccList, mid, contact);
         }
      }
      catch (RecordStoreException e)
      {
      }
      finally
      {
         try
         {
            if (store != null)
            {
               store.closeRecordStore();
            }
         }
         catch (RecordStoreException e1)
         {}
      }
   }

   /**
    * Cuts trailing null slots: e.g. [a, b, null] becomes [a, b], and an array whose first slot is
    * null becomes null. An array whose last slot is filled is returned unchanged.
    */
   private MailItem[] trimMessages(MailItem[] items)
   {
      if (items != null)
      {
         if (items[items.length - 1] == null)
         {
            int i = 0;
            int size = items.length;
            for (; (i < size) && (items[i] != null); i++)
            {}
            if (i == 0)
            {
               items = null;
            }
            else
            {
               MailItem[] temp = new MailItem[i];
               for (i--; i >= 0; i--)
               {
                  temp[i] = items[i];
               }
               items = temp;
            }
         }
      }
      return items;
   }

   /**
    * Starts a draft: pickers and body are discarded, so recipients come only from reply prefill
    * until a picker is opened.
    */
   private void showComposeSubject(String subject)
   {
      ccList = toList = bccList = null;
      bodyBox = null;
      subjectBox = new TextBox("Subject", subject, 1024, TextField.ANY);
      subjectBox.addCommand(backCommand);
      subjectBox.addCommand(toCommand);
      subjectBox.addCommand(ccCommand);
      subjectBox.addCommand(bccCommand);
      subjectBox.addCommand(bodyCommand);
      subjectBox.setCommandListener(this);
      display.setCurrent(subjectBox);
   }

   /**
    * On startup only user name and password are asked and Cancel is left out; otherwise the form
    * also holds display name, signature and send format, plus a secure-receive box when the client
    * supports HTTPS, making six items.
    */
   private void showAccountForm(boolean onStartup)
   {
      accountForm = new Form("AOL Mail");
      accountForm.append(new TextField("User name: ", userName, 128,
         TextField.ANY));
      accountForm.append(new TextField("Password: ", accountPassword, 128,
         TextField.PASSWORD));
      if (!onStartup)
      {
         accountForm.append(new TextField("Display name: ", displayName, 128,
            TextField.ANY));
         accountForm.append(new TextField("Signature: ", signature, 512,
            TextField.ANY));
         ChoiceGroup group = new ChoiceGroup("Send email as: ",
            ChoiceGroup.EXCLUSIVE, new String[] { "HTML", "Plain text" }, null);
         group.setSelectedIndex(sendFormat, true);
         accountForm.append(group);
         if (client.isHttpsSupported())
         {
            group = new ChoiceGroup(null, Choice.MULTIPLE);
            group.append("Secure receive", null);
            group.setSelectedIndex(0, (secureReceive == 1));
            accountForm.append(group);
         }
         accountForm.addCommand(cancelCommand);
      }
      accountForm.addCommand(okCommand);
      accountForm.setCommandListener(this);
      display.setCurrent(accountForm);
   }

   /**
    * Central dispatcher: picks the branch for the screen shown, then acts on the command. Some
    * branches call back into it with a chosen command, e.g. the splash, confirmation alerts and
    * contact deletion.
    */
   public void commandAction(Command cmd, Displayable scr)
   {
      if (scr == alertForm)
      {
         if (cmd == cancelCommand)
         {
            showScreen(alertBack);
         }
         else
         {
            // A confirmation alert passes OK back to its origin screen with a null command, which
            // that screen's branch treats as confirmed.
            if (alertBack != null)
            {
               commandAction(null, alertBack);
            }
            else
            {
               if (alertReturn != null)
               {
                  showScreen(alertReturn);
               }
               else
               {
                  showMessageList();
               }
            }
         }
      }
      else if (scr == messageList)
      {
         if (cmd == backCommand)
         {
            // Back pops the current page; an empty stack then leads to the purge prompt or the
            // main menu.
            messagePages.removeElement(messagePages.lastElement());
            showMessageList();
         }
         else if ((cmd == openCommand) || (cmd == List.SELECT_COMMAND))
         {
            int selectedIndex = messageList.getSelectedIndex();
            MailItem selectedItem = ((MailItem[]) messagePages.lastElement())
               [selectedIndex];
            if (selectedItem.getType() == 2)
            {
               // The row is kept so the list reselects it later and a reply can find this message
               // at send time.
               selectedMessageIndex = selectedIndex;
               selectedItem.unread = false;
               display.setCurrent(prepareClientScreen(null, true));
               pendingAction = 3;
               client.setLeftCommand(fullImageCommand);
               client.setRightCommand(ocrImageCommand);
               client.openMessage(selectedItem.getId(), selectedItem.getName(),
                  imapUrl, accountPassword);
            }
            else
            {
               // A subfolder row starts paging from the newest messages of that folder.
               rangeStart = -1;
               rangeEnd = -settings[1];
               fetchInbox(selectedItem.getName());
            }
         }
         else if (cmd == detailsCommand)
         {
            showDetails(messageList);
         }
         else if (cmd == deleteCommand)
         {
            toggleDelete(null, false);
         }
         else if (cmd == undeleteCommand)
         {
            toggleDelete(null, true);
         }
         else if (cmd == purgeCommand)
         {
            purgeDeleted();
         }
         else if (cmd == nextCommand)
         {
            // Next continues below the last shown id: e.g. last id 25 with 10 per page asks for 24
            // down to 15, and last id 5 gives 4 down to 0 after clamping. The folder is that of
            // the first message row, else the first row's name.
            String lastFolder;
            if (messagePages.size() == 0)
            {
               resetFetchState();
               lastFolder = null;
            }
            else
            {
               MailItem[] items = (MailItem[]) messagePages.lastElement();
               if (items.length != 0)
               {
                  int i = items[items.length - 1].getId();
                  rangeStart = i - 1;
                  rangeEnd = i - settings[1];
                  if (rangeStart < 0)
                  {
                     rangeStart = 0;
                  }
                  if (rangeEnd < 0)
                  {
                     rangeEnd = 0;
                  }
                  lastFolder = items[0].getName();
                  for (i = 0; i < items.length; i++)
                  {
                     if (items[i].getType() == 2)
                     {
                        lastFolder = items[i].getName();
                        break;
                     }
                  }
               }
               else
               {
                  resetFetchState();
                  lastFolder = null;
               }
            }
            fetchInbox(lastFolder);
         }
      }
      else if (scr == passwordForm)
      {
         if (cmd == exitCommand)
         {
            destroyApp(false);
            notifyDestroyed();
         }
         else
         {
            // A wrong entry shows an error alert and then returns to the password form.
            if (password.equals(((TextField) passwordForm.get(0)).getString()))
            {
               passwordForm = null;
               showMainMenu();
            }
            else
            {
               display.setCurrent(new Alert("Enter Password",
                  "Incorrect password", null, AlertType.ERROR), passwordForm);
            }
         }
      }
      else if (scr == homeForm)
      {
         // Cleared so a later startApp finds no splash to show again.
         homeForm = null;
         if (userName == null)
         {
            showAccountForm(true);
         }
         else
         {
            checkPassword();
         }
      }
      else if (scr == mainMenu)
      {
         if (cmd == exitCommand)
         {
            destroyApp(false);
            notifyDestroyed();
         }
         else
         {
            // Rows after Settings sit one higher when Register is missing, so the index is shifted
            // back, e.g. User's Guide at row 5 becomes case 6.
            menuIndex = mainMenu.getSelectedIndex();
            if ((menuIndex >= 5) && client.hasClientId)
            {
               menuIndex++;
            }

            switch (menuIndex)
            {
               // Receive drops reply state and marks, resets paging, then fetches "inbox" when the
               // start setting is on and passes a null folder otherwise.
               case 0:
                  pendingReply = null;
                  deletedItems = new Vector();
                  resetFetchState();
                  if (settings[4] == 1)
                  {
                     fetchInbox("inbox");
                  }
                  else
                  {
                     fetchInbox(null);
                  }
                  break;
               case 1:
                  pendingReply = null;
                  messageReturn = mainMenu;
                  showComposeSubject(null);
                  break;
               case 2:
                  showAccountForm(false);
                  break;
               case 3:
                  showContactPicker(null, selectCommand, mainMenu, "Contacts",
                     mainMenu);
                  break;
               // Settings form item order: options group, header group, then the page-size field
               // as item 2, or item 3 after its separate label on compact forms.
               case 4:
               {
                  settingsForm = new Form("Settings");
                  settingsForm.addCommand(cancelCommand);
                  settingsForm.addCommand(defaultsCommand);
                  settingsForm.addCommand(okCommand);
                  settingsForm.addCommand(advancedCommand);
                  ChoiceGroup group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                  group.append("Enable images", null);
                  group.setSelectedIndex(0, settings[0] == 1);
                  group.append("Use small fonts", null);
                  group.setSelectedIndex(1, settings[3] == 1);
                  group.append("Start in INBOX", null);
                  group.setSelectedIndex(2, settings[4] == 1);
                  settingsForm.append(group);
                  group = new ChoiceGroup("Header display:",
                     ChoiceGroup.MULTIPLE);
                  group.append("From", null);
                  group.append("Subject", null);
                  byte hdrSetting = settings[2];
                  if ((hdrSetting == 0) || (hdrSetting == 2))
                  {
                     group.setSelectedIndex(0, true);
                  }
                  if ((hdrSetting == 1) || (hdrSetting == 2))
                  {
                     group.setSelectedIndex(1, true);
                  }
                  settingsForm.append(group);
                  if (compactForms)
                  {
                     settingsForm.append("Messages per display: ");
                     settingsForm.append(
                        new TextField(null, settings[1] + "", 2, TextField.NUMERIC));
                  }
                  else
                  {
                     settingsForm.append(new TextField("Messages per display: ",
                        settings[1] + "", 2, TextField.NUMERIC));
                  }
                  settingsForm.setCommandListener(this);
                  display.setCurrent(settingsForm);
                  break;
               }
               case 5:
               {
                  // Register and the guide load as plain pages, not mail jobs, so onClientEvent
                  // leaves their completion alone.
                  display.setCurrent(prepareClientScreen(mainMenu, false));
                  client.load("reqwireless:register", true);
                  break;
               }
               case 6:
               {
                  display.setCurrent(prepareClientScreen(mainMenu, false));
                  // The guide receives the device's key names for game keys A to D as parameters.
                  client.openUrl("acme-mobile.example/gv-3.0/guide/", null, null,
                     new LinkParam[] {new LinkParam("A",
                     client.getKeyName(client.getKeyCode(Canvas.GAME_A))),
                     new LinkParam("B",
                     client.getKeyName(client.getKeyCode(Canvas.GAME_B))),
                     new LinkParam("C",
                     client.getKeyName(client.getKeyCode(Canvas.GAME_C))),
                     new LinkParam("D",
                     client.getKeyName(client.getKeyCode(Canvas.GAME_D)))}, "UTF-8", false);
                  break;
               }
               case 7:
                  display.setCurrent(prepareClientScreen(mainMenu, false));
                  client.load("acme-mobile.example/gv-3.0/");
            }
         }
      }
      else if (scr == settingsForm)
      {
         if (cmd == cancelCommand)
         {
            showMainMenu();
         }
         else if (cmd == defaultsCommand)
         {
            // Defaults restores all six settings, clears the size limit, detects the port again
            // and saves, keeping the lock password; it then re-runs the main menu branch, whose
            // selected row led here.
            for (int i = 0; i < defaultSettings.length; i++)
            {
               settings[i] = defaultSettings[i];
            }
            sizeLimitKb = 0;
            detectPort();
            applyServerUrl();
            saveRecord(settings, "Settings");
            nextCommand = new Command(client.formatMessage("Next {0}",
               settings[1] + ""), Command.SCREEN, 995);
            commandAction(null, mainMenu);
         }
         else if (cmd == advancedCommand)
         {
            advancedForm = new Form("Advanced");
            advancedForm.addCommand(okCommand);
            advancedForm.addCommand(cancelCommand);

            // The selected port row equals settings[5]: row 0 is port 80 and row 1 is 8080.
            ChoiceGroup group = new ChoiceGroup("Connection port: ",
               ChoiceGroup.EXCLUSIVE, new String[] { "80", "8080" }, null);
            group.setSelectedIndex(settings[5], true);
            advancedForm.append(group);

            String text = "";
            if (sizeLimitKb > 0)
            {
               text += sizeLimitKb;
            }
            if (compactForms)
            {
               advancedForm.append("Response size limit (in KB): ");
               advancedForm.append(
                  new TextField(null, text, 4, TextField.NUMERIC));
               advancedForm.append("GotMailViewer password: ");
               advancedForm.append(
                  new TextField(null, password, 32, TextField.PASSWORD));
            }
            else
            {
               advancedForm.append(
                  new TextField("Response size limit (in KB): ", text, 4,
                  TextField.NUMERIC));
               advancedForm.append(
                  new TextField("GotMailViewer password: ", password, 32,
                  TextField.PASSWORD));
            }

            advancedForm.setCommandListener(this);
            display.setCurrent(advancedForm);
         }
         else
         {
            // Saving: the header value is 0 for From only, 1 for Subject only or for neither, and
            // 2 for both.
            ChoiceGroup group = (ChoiceGroup) settingsForm.get(0);
            settings[0] = (group.isSelected(0)) ? (byte) 1 : (byte) 0;
            settings[3] = (group.isSelected(1)) ? (byte) 1 : (byte) 0;
            settings[4] = (group.isSelected(2)) ? (byte) 1 : (byte) 0;
            group = (ChoiceGroup) settingsForm.get(1);
            byte hdrValue = (group.isSelected(0)) ? (byte) 0 : (byte) 1;
            if (group.isSelected(0) && group.isSelected(1))
            {
               hdrValue = 2;
            }
            settings[2] = hdrValue;
            try
            {
               int i = 2;
               if (compactForms)
               {
                  i = 3;
               }
               TextField tf = (TextField) settingsForm.get(i);
               // Page size must be positive; zero, blank or unparsable input falls back to 10. The
               // field holds at most two digits, so the byte cast keeps the value.
               int sizeValue = Integer.parseInt(tf.getString());
               if (sizeValue > 0)
               {
                  settings[1] = (byte) sizeValue;
               }
               else
               {
                  settings[1] = 10;
               }
            }
            catch (Exception e)
            {
               settings[1] = 10;
            }
            saveRecord(settings, "Settings");
            nextCommand = new Command(client.formatMessage("Next {0}",
               settings[1] + ""), Command.SCREEN, 995);
            showMainMenu();
         }
      }
      else if (scr == advancedForm)
      {
         if (cmd != cancelCommand)
         {
            // Advanced form items: port group, limit field and password field, with a label before
            // each field on compact forms, so the password sits at i * 2: item 2 normally, item 4
            // on compact forms.
            ChoiceGroup group = (ChoiceGroup) advancedForm.get(0);
            settings[5] = (group.isSelected(0)) ? (byte) 0 : (byte) 1;
            TextField limitField = null;
            int i = 1;
            try
            {
               if (compactForms)
               {
                  i = 2;
               }
               limitField = (TextField) advancedForm.get(i);
               // A negative or unparsable limit becomes 0, meaning no limit.
               sizeLimitKb = Integer.parseInt(limitField.getString());
               if (sizeLimitKb < 0)
               {
                  sizeLimitKb = 0;
               }
            }
            catch (Exception e)
            {
               sizeLimitKb = 0;
            }
            try
            {
               TextField tf = (TextField) advancedForm.get(i * 2);
               password = tf.getString();
            }
            catch (Exception e)
            {
               password = "";
            }
            saveRecord(settings, "Settings");
            // The port may have changed, so the base URL is rebuilt after saving.
            applyServerUrl();
         }
         display.setCurrent(settingsForm);
      }
      else if (scr == contactList)
      {
         if (cmd == backCommand)
         {
            showScreen(contactReturn);
         }
         else
         {
            // Selecting a row in the manager list edits that contact.
            if (cmd == List.SELECT_COMMAND)
            {
               cmd = editCommand;
            }
            if (cmd == okCommand)
            {
               showScreen(contactOrigin);
            }
            else if (cmd == deleteCommand)
            {
               // Deletion is confirmed through an alert whose back screen is this list; its OK
               // re-enters here with a null command.
               Contact contact = (Contact) contacts.elementAt(
                  contactList.getSelectedIndex());
               showAlert("Delete", client.formatMessage("Delete contact \"{0}\"?",
                  contactLabel(contact)), null, contactList);
            }
            else
            {
               String formTitle;
               // A null command is that confirmed deletion: a form titled Delete is built, never
               // shown, and passed straight to the contact form branch.
               if (cmd == null)
               {
                  formTitle = "Delete";
               }
               else
               {
                  formTitle = cmd.getLabel();
               }
               contactForm = new Form(formTitle);
               Contact contact = null;
               if (cmd == newCommand)
               {
                  contact = new Contact(this, -1, null, null);
               }
               else
               {
                  // Only the manager opened from the main menu loads the selected contact; for a
                  // picker no contact is set and no form is shown.
                  if (contactOrigin == mainMenu)
                  {
                     contact = (Contact) contacts.elementAt(
                        contactList.getSelectedIndex());
                  }
               }
               if (contact != null)
               {
                  contactForm.append(new TextField("Display name: ", contact.name,
                     128, TextField.ANY));
                  contactForm.append(new TextField("Email address: ",
                     contact.address, 128, TextField.EMAILADDR));
                  if (cmd == null)
                  {
                     commandAction(deleteCommand, contactForm);
                  }
                  else
                  {
                     contactForm.addCommand(okCommand);
                     contactForm.addCommand(cancelCommand);
                     contactForm.setCommandListener(this);
                     display.setCurrent(contactForm);
                  }
               }
            }
         }
      }
      else if (scr == accountForm)
      {
         boolean secureReceiveProblem = false;
         if (cmd == okCommand)
         {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try
            {
               // A trailing eight-character domain suffix is stripped so only the user part is
               // stored; the fields are written in the order startApp reads them.
               String name = ((TextField) accountForm.get(0)).getString().trim();
               if (name.toLowerCase().endsWith("@aol.com"))
               {
                  name = name.substring(0, (name.length() - 8));
               }
               userName = name;
               dos.writeUTF(userName);
               dos.writeUTF(accountPassword =
                  ((TextField) accountForm.get(1)).getString());
               // More than two items means the full form; six items means the secure-receive box
               // is present as item 5.
               if (accountForm.size() > 2)
               {
                  displayName = ((TextField) accountForm.get(2)).getString();
                  signature = ((TextField) accountForm.get(3)).getString();
                  sendFormat = (byte) ((ChoiceGroup) accountForm.get(4)).getSelectedIndex();
                  secureReceive = 0;
                  if (accountForm.size() == 6)
                  {
                     ChoiceGroup group =
                        (ChoiceGroup) accountForm.get(5);
                     if (group.isSelected(0))
                     {
                        // Without a client id secure receive stays off and an alert tells the user
                        // instead.
                        if (client.hasClientId)
                           secureReceive = 1;
                        else
                           secureReceiveProblem = true;
                     }
                  }
               }
               else
               {
                  displayName = "";
                  signature = "";
                  sendFormat = 0;
                  secureReceive = 0;
               }
               dos.writeUTF(displayName);
               dos.writeUTF(signature);
               dos.writeByte(sendFormat);
               dos.writeByte(secureReceive);
               dos.flush();
               saveRecord(baos.toByteArray(), "aol_account");
            }
            catch (IOException e)
            {
            }
         }
         if (secureReceiveProblem)
         {
            clearState();
            showAlert("Secure receive",
               client.formatMessage("The feature \"{0}\" is unavailable" +
               " in the trial version." +
               " Purchase the unlimited version at http://www.acme-mobile.example/buy",
               "Secure receive"), mainMenu, null);
         }
         else
         {
            showMainMenu();
         }
      }
      else if (scr == contactForm)
      {
         if (cmd == cancelCommand)
         {
            // With no contacts the list was never shown, so Cancel goes to contactReturn instead.
            if (contacts.size() == 0)
            {
               showScreen(contactReturn);
            }
            else
            {
               showScreen(contactList);
            }
         }
         else
         {
            boolean invalid = false;
            String currentTitle = contactForm.getTitle();
            // Titles are command labels or "Delete", so only New and Edit forms have their address
            // checked.
            if ((currentTitle == "New") || (currentTitle == "Edit"))
            {
               String address = ((TextField) contactForm.get(1)).getString();
               // Requires an '@' and a '.', and rejects a value that starts with '#' after
               // trimming; e.g. "a@b" fails for lacking a dot.
               if ((address == null) || (address.length() == 0) ||
                  (address.indexOf('@') == -1) || (address.indexOf('.') == -1) ||
                  (address.trim().indexOf('#') == 0))
               {
                  display.setCurrent(new Alert("Error",
                     "A valid email address must be entered", null, AlertType.ERROR));
                  invalid = true;
               }
            }
            if (!invalid)
            {
               // Edit deletes the old record and row and then adds the new values, so the contact
               // is re-sorted under its possibly changed label.
               if ((currentTitle == "Delete") || (currentTitle == "Edit"))
               {
                  RecordStore store = null;
                  try
                  {
                     store = RecordStore.openRecordStore("aol_contact", false);
                     Contact contact = (Contact) contacts.elementAt(
                        contactList.getSelectedIndex());
                     store.deleteRecord(contact.recordId);
                  }
                  catch (RecordStoreException ex)
                  {
                  }
                  finally
                  {
                     try
                     {
                        if (store != null)
                        {
                           store.closeRecordStore();
                        }
                     }
                     catch (RecordStoreException ex1)
                     {}
                     contacts.removeElementAt(contactList.getSelectedIndex());
                     contactList.delete(contactList.getSelectedIndex());
                  }
               }

               if ((currentTitle == "Edit") || (currentTitle == "New"))
               {
                  addContact(((TextField) contactForm.get(0)).getString(),
                     ((TextField) contactForm.get(1)).getString());
               }
               // A list emptied by deletion returns to the main menu.
               if (contactList.size() == 0)
               {
                  showMainMenu();
               }
               else
               {
                  showScreen(contactList);
               }
            }
         }
      }
      else if (scr == client)
      {
         // Back first replays page history, as a POST for a 'P' or 'p' prefix and a plain load
         // otherwise, with skipHistory set so the page is not pushed again; then it falls back to
         // backScreen, then to the message list.
         if (cmd == backCommand)
         {
            client.stopLoading();
            if ((history != null) && !history.isEmpty())
            {
               LinkParam[] params = (LinkParam[])
                  historyParams.lastElement();
               String prevUrl = (String) history.lastElement();
               String url = prevUrl.substring(1);
               int index = historyParams.size() - 1;
               historyParams.removeElementAt(index);
               history.removeElementAt(index);
               skipHistory = true;

               if ((prevUrl.charAt(0) == 'P') || (prevUrl.charAt(0) == 'p'))
               {
                  client.openUrl(url, "POST", null, params, null, false);
               }
               else
               {
                  client.load(url, false);
               }
            }
            else if (backScreen != null)
            {
               showScreen(backScreen);
            }
            else
            {
               showMessageList();
            }
         }
         else if (cmd == stopCommand)
         {
            client.stopLoading();
            client.removeCommand(cmd);
         }
         else if (cmd == messagesCommand)
         {
            showMessageList();
         }
         else if (cmd == detailsCommand)
         {
            showDetails(client);
         }
         else if ((cmd == replyCommand) || (cmd == replyAllCommand) ||
            (cmd == forwardCommand))
         {
            // Reply and forward work on the selected message of the top page; messageReturn
            // becomes the message view so leaving the draft returns there.
            pendingReply = cmd;
            MailItem selectedItem = ((MailItem[]) messagePages.lastElement())
               [messageList.getSelectedIndex()];
            String subject = selectedItem.getSubject();
            String label = (pendingReply == forwardCommand) ? "Fw" : "Re";
            messageReturn = display.getCurrent();
            if (pendingReply == forwardCommand)
            {
               toAddresses = ccAddresses = null;
            }
            else
            {
               EmailAddress from = selectedItem.getFrom();
               if (from != null)
               {
                  toAddresses = new EmailAddress[1];
                  toAddresses[0] = from;
               }
               else
               {
                  toAddresses = null;
               }
               // Reply All puts the sender first, then every original To address, and copies the
               // original Cc; e.g. a sender plus two To entries gives three recipients.
               if (cmd == replyAllCommand)
               {
                  EmailAddress[] addresses = selectedItem.getTo();
                  int count = 0;
                  if (addresses != null)
                  {
                     count = addresses.length;
                  }
                  int first = (from != null) ? 1 : 0;
                  toAddresses = new EmailAddress[first + count];
                  if (from != null)
                  {
                     toAddresses[0] = from;
                  }
                  for (int i = 0; i < count; i++)
                  {
                     toAddresses[i + first] = addresses[i];
                  }
                  ccAddresses = selectedItem.getCc();
               }
               else
               {
                  ccAddresses = null;
               }
               // Reply recipients are added to contacts so an opened picker lists them already
               // ticked.
               loadContacts();
               saveNewContacts(toAddresses);
               saveNewContacts(ccAddresses);
            }
            // The subject gets "Re: " or "Fw: " unless it already starts with that prefix in any
            // case, e.g. "Lunch" becomes "Re: Lunch" while "re: Lunch" stays.
            if ((subject != null) && !subject.trim().toLowerCase().startsWith(
               label.toLowerCase() + ":"))
            {
               subject = label + ": " + subject;
            }
            showComposeSubject(subject);
         }
         else if (cmd == fullImageCommand)
         {
            client.showFullImage();
         }
         else if (cmd == ocrImageCommand)
         {
            client.showOcrImage();
         }
         else
         {
            if (receiving)
            {
               commandAction(cmd, scr);
            }
         }
      }
      else if (scr == subjectBox)
      {
         if (cmd == backCommand)
         {
            confirmDiscard();
         }
         else if ((cmd == toCommand) || (cmd == bccCommand) ||
            (cmd == ccCommand))
         {
            showContactPicker(cmd, okCommand, subjectBox, cmd.getLabel(),
               subjectBox);
         }
         else if (cmd == bodyCommand)
         {
            // The body box is built once per draft, so its text survives switching between subject
            // and body.
            if (bodyBox == null)
            {
               bodyBox = new TextBox("Body", null, 2048, TextField.ANY);
               bodyBox.addCommand(backCommand);
               bodyBox.addCommand(toCommand);
               bodyBox.addCommand(ccCommand);
               bodyBox.addCommand(bccCommand);
               bodyBox.addCommand(sendCommand);
               bodyBox.setCommandListener(this);
            }
            display.setCurrent(bodyBox);
         }
      }
      else if (scr == bodyBox)
      {
         if (cmd == backCommand)
         {
            display.setCurrent(subjectBox);
         }
         else if ((cmd == toCommand) || (cmd == bccCommand) ||
            (cmd == ccCommand))
         {
            showContactPicker(cmd, okCommand, bodyBox, cmd.getLabel(), bodyBox);
         }
         else if (cmd == sendCommand)
         {
            // toEmpty means no To picker or nothing ticked in it. Sending is refused when toEmpty
            // and either no prefill exists or the To picker was opened, so prefilled reply
            // recipients count only while that picker is unopened.
            boolean toEmpty =
               ((toList == null) || (toList.size() == 0) ||
                  (toList.getSelectedFlags(new boolean[toList.size()]) == 0));
            boolean allToEmpty = ((toAddresses == null) ||
               (toAddresses.length == 0));
            if (toEmpty && (allToEmpty || (toList != null) && !allToEmpty))
            {
               display.setCurrent(new Alert("Error",
                  "At least one primary recipient is required",
                  null, AlertType.ERROR));
            }
            else
            {
               draft = new MailItem();
               draft.setSubject(subjectBox.getString());
               EmailAddress[] ccAddrs = collectSelectedContacts(ccList);
               EmailAddress[] toAddrs;
               // Prefilled Cc is likewise used only when the Cc picker was never opened.
               if (toEmpty)
               {
                  toAddrs = toAddresses;
                  if (ccList == null)
                  {
                     ccAddrs = ccAddresses;
                  }
               }
               else
               {
                  toAddrs = collectSelectedContacts(toList);
               }
               draft.setTo(toAddrs);
               draft.setCc(ccAddrs);
               draft.setBcc(collectSelectedContacts(bccList));
               draft.setFrom(new EmailAddress(userName + "@aol.com", displayName));
               String text = bodyBox.getString();
               if (text == null)
               {
                  text = "";
               }
               // A signature is joined with "<br/>" for HTML and with a newline for plain text.
               if ((signature != null) && (signature.length() > 0))
               {
                  String delimiter;
                  if (sendFormat == 0)
                  {
                     delimiter = text + "<br/>";
                  }
                  else
                  {
                     delimiter = text + "\n";
                  }
                  text = delimiter + signature;
               }
               draft.setBody(text);

               // Back from the client view returns to the body box, and completion is finished as
               // pending action 4.
               display.setCurrent(prepareClientScreen(bodyBox, true));
               String contentType = "text/";
               if (sendFormat == 0)
               {
                  contentType += "html";
               }
               else
               {
                  contentType += "plain";
               }
               pendingAction = 4;
               // A reply or forward passes the original's uid and folder plus a forward flag,
               // found through the row saved when the message was opened.
               if (pendingReply != null)
               {
                  MailItem selectedItem = ((MailItem[]) messagePages.lastElement())
                     [selectedMessageIndex];
                  client.sendMail(draft, contentType, selectedItem.uid,
                     selectedItem.getName(), (pendingReply == forwardCommand),
                     imapUrl, accountPassword, "smtp.aol.com", userName, accountPassword,
                     -1, null, false, null);
               }
               else
               {
                  client.sendMail(draft, contentType, -1, null, false,
                     null, null, "smtp.aol.com", userName, accountPassword,
                     -1, null, false, null);
               }
            }
         }
      }
      else if (scr == purgeForm)
      {
         if (cmd == backCommand)
         {
            // Back drops every mark, in all folders, before leaving.
            deletedItems.removeAllElements();
            showMainMenu();
         }
         else
         {
            purgeDeleted();
         }
      }
      else if (scr == exitForm)
      {
         if (cmd == okCommand)
         {
            goBack();
         }
         else
         {
            display.setCurrent(subjectBox);
         }
      }
      else
      {
         showMainMenu();
      }
   }

   /**
    * Case-insensitive comparison reduced to -1, 0 or 1, the values addContact's search tests for
    * and RecordComparator's PRECEDES, EQUIVALENT and FOLLOWS.
    */
   private static int compareNames(String n1, String n2)
   {
      int result = n1.toLowerCase().compareTo(n2.toLowerCase());
      if (result > 0)
      {
         return 1;
      }
      else if (result < 0)
      {
         return -1;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Orders contact records for loadContacts by label: the name, or the address when the name is
    * blank, as contactLabel does. A record that fails to parse sorts as following the other.
    */
   public int compare(byte[] buffer0, byte[] buffer1)
   {
      DataInputStream dis0 = new DataInputStream(
         new ByteArrayInputStream(buffer0));
      DataInputStream dis1 = new DataInputStream(
         new ByteArrayInputStream(buffer1));
      String value0, value1;
      try
      {
         value0 = dis0.readUTF();
         value1 = dis1.readUTF();
         if ((value0 == null) || (value0.trim().length() == 0))
         {
            value0 = dis0.readUTF();
         }
         if ((value1 == null) || (value1.trim().length() == 0))
         {
            value1 = dis1.readUTF();
         }
      }
      catch (IOException e)
      {
         return 1;
      }

      return compareNames(value0, value1);
   }
}
