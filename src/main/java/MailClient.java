/*
 * Builds mail jobs for the proxy and reads the mail answers it sends back. The public job methods
 * build parameter arrays and pass them to request, which clears the previous results and starts a
 * POST load. The startLoad and load overrides call track before loading, which shifts the method
 * and parameters by one load for the history. The constructor registers this object as the link
 * handler, and handle reads each answer into pageItems, a status string or errorMessage, then
 * reports the page stage as done. Callers read the outcome through the getters once the listener
 * hears of it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

// The canvas of the mail jobs: each job is one request to the proxy, whose
// answer is a page (a message) or a mail answer under a negative tag
public class MailClient extends PageCanvas implements LinkHandler
{
   // The method and parameters of the page shown, read by the history
   String pagePrefix;
   LinkParam[] currentParams;

   private String nextPrefix;
   private LinkParam[] nextParams;
   private MailItem[] pageItems;
   private String errorMessage, purgeStatus, sendStatus;

   public MailClient(Display display)
   {
      super(display);
      // Registers this object so the canvas passes it the answers that come under negative tags
      // other than -1.
      setLinkHandler(this);
   }

   /**
    * Percent-encodes the user over its UTF-8 bytes, keeping only ASCII letters, digits and -._~;
    * e.g. "a b@c" becomes "a%20b%40c".
    */
   public static String encodeUser(String user)
   {
      StringBuffer buffer = new StringBuffer();
      byte[] bytes;
      try
      {
         bytes = user.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // Falls back to the platform's default encoding if UTF-8 is unsupported.
         bytes = user.getBytes();
      }
      for (int i = 0; i < bytes.length; i++)
      {
         // Masking with 0xFF turns the signed byte into 0..255, so the bytes of multibyte
         // characters are encoded, not negative.
         char ch = (char) (bytes[i] & 0xFF);
         if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) ||
            ((ch >= '0') && (ch <= '9')) || ("-._~".indexOf(ch) != -1))
         {
            buffer.append(ch);
         }
         else
         {
            // Adding 0x100 forces three hex digits and dropping the first leaves two with any
            // leading zero; e.g. 0x0A gives "10a", then "0A".
            buffer.append('%').append(
               Integer.toHexString(0x100 + ch).substring(1).toUpperCase());
         }
      }
      return buffer.toString();
   }

   public void fetchHeaders(String url, int start, int end, String password,
      String folder, String headers)
   {
      // A null folder still leaves the trailing slash, as url/; start and end are sent as text.
      request(url + '/' + ((folder == null) ? "" : folder), new LinkParam[] {
         new LinkParam("password", password),
         new LinkParam("start", String.valueOf(start)),
         new LinkParam("end", String.valueOf(end)),
         new LinkParam("headers", headers)});
   }

   public void openMessage(int id, String folder, String url, String password)
   {
      // The message is named after its folder as ";ID=" and its id, e.g. url/INBOX;ID=7.
      request(url + '/' + folder + ";ID=" + id,
         new LinkParam[] {new LinkParam("password", password)});
   }

   public void deleteMessages(int[] ids, String url, String password,
      String folder)
   {
      StringBuffer buffer = new StringBuffer();
      // Joins the ids with commas, e.g. {3, 8, 12} gives "3,8,12"; an empty array sends an empty
      // string.
      for (int i = 0; i < ids.length; i++)
      {
         buffer.append((i == 0) ? "" : ",").append(ids[i]);
      }
      request(url + '/' + folder, new LinkParam[] {
         new LinkParam("password", password),
         new LinkParam("delete", buffer.toString())});
   }

   public void sendMail(MailItem draft, String contentType, int uid,
      String folder, boolean forward, String imapUrl, String password,
      String smtpHost, String user, String smtpPassword, int port,
      String replyTo, boolean secure, String charset)
   {
      Vector params = new Vector();
      // addParam drops null values, so fields such as a missing cc or replyTo are not sent at all.
      addParam(params, "password", smtpPassword);
      addParam(params, "from", draft.getFrom().toString());
      addParam(params, "to", formatAddresses(draft.getTo()));
      addParam(params, "cc", formatAddresses(draft.getCc()));
      addParam(params, "bcc", formatAddresses(draft.getBcc()));
      addParam(params, "subject", draft.getSubject());
      addParam(params, "body", draft.getBody());
      addParam(params, "type", contentType);
      if (uid != -1)
      {
         // A reply or forward: the proxy reads the original over IMAP
         addParam(params, "imap", imapUrl);
         addParam(params, "imapPassword", password);
         addParam(params, "folder", folder);
         addParam(params, "uid", String.valueOf(uid));
         addParam(params, "forward", String.valueOf(forward));
      }
      addParam(params, "replyTo", replyTo);
      addParam(params, "charset", charset);
      LinkParam[] array = new LinkParam[params.size()];
      params.copyInto(array);
      // The scheme is mailtos: when secure, else mailto:, then the encoded user, @, the SMTP host
      // and a port only when positive; e.g. user "a b", host h, port 587 gives mailto:a%20b@h:587.
      request((secure ? "mailtos:" : "mailto:") + encodeUser(user) + '@' +
         smtpHost + ((port > 0) ? ":" + port : ""), array);
   }

   public MailItem[] getPageItems()
   {
      return pageItems;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public String getPurgeStatus()
   {
      return purgeStatus;
   }

   public String getSendStatus()
   {
      return sendStatus;
   }

   public void openUrl(String url, String method, String target,
      LinkParam[] params, String encoding, boolean online)
   {
      // The parameters always go out as UTF-8, whatever the encoding names
      startLoad(url, null, target, params, method, online);
   }

   public void startLoad(String url, String name, String target,
      LinkParam[] params, String method, boolean online, boolean addToHistory)
   {
      // Records this load's method and parameters before it starts, so the history describes it
      // once the next load begins.
      track(method, params);
      super.startLoad(url, name, target, params, method, online, addToHistory);
   }

   public void load(String url, boolean online, boolean addToHistory)
   {
      // A jump to a fragment stays on the same page, so it leaves the tracked method and
      // parameters alone; any other load records none.
      if (!url.startsWith("#"))
      {
         track(null, null);
      }
      super.load(url, online, addToHistory);
   }

   public void showFullImage()
   {
      // Both image views reload the current page's URL behind a scheme prefix, through showImage.
      showImage("fullsize:");
   }

   public void showOcrImage()
   {
      showImage("ocr:");
   }

   public void handle(byte tag, BodyStream stream) throws IOException
   {
      // Reads by tag: -2 a list of items, -3 a purge status, -4 a send status, -5 an error
      // message; any other tag throws.
      DataInputStream input = new DataInputStream(stream);
      if (tag == -2)
      {
         int count = input.readUnsignedShort();
         // A count of 0 leaves pageItems null rather than an empty array, so callers must test for
         // null.
         pageItems = (count == 0) ? null : new MailItem[count];
         for (int i = 0; i < count; i++)
         {
            MailItem item = new MailItem();
            item.type = input.readByte();
            item.name = input.readUTF();
            // Only messages (type 2) carry the id, uid, flags and headers; other types end after
            // their name.
            if (item.type == 2)
            {
               item.id = input.readInt();
               item.uid = input.readInt();
               item.unread = input.readBoolean();
               item.attachment = input.readBoolean();
               // Headers arrive as a count followed by that many name/value pairs, each handed to
               // setHeader, which also fills from, to, cc and subject.
               for (int k = input.readUnsignedShort(); k > 0; k--)
               {
                  item.setHeader(input.readUTF(), input.readUTF());
               }
            }
            pageItems[i] = item;
         }
      }
      else if (tag == -3)
      {
         purgeStatus = input.readUTF();
      }
      else if (tag == -4)
      {
         sendStatus = input.readUTF();
      }
      else if (tag == -5)
      {
         errorMessage = input.readUTF();
      }
      else
      {
         throw new IOException("Invalid header");
      }
      // Reached only after a known tag was read, so a bad tag reports neither the status nor the
      // event.
      setStatus(statusMessages[1], 100, null);
      if (getListener() != null)
      {
         // Stage 16 at 100 tells the listener that reading is finished, since a mail answer
         // carries no page.
         getListener().onClientEvent(16, 100, null);
      }
   }

   // The history records the page shown as the next load starts, so the
   // method and parameters of a load become current at the load after it
   private void track(String method, LinkParam[] params)
   {
      // E.g. load A posts with parameters P, then load B starts: pagePrefix becomes POST and
      // currentParams P, describing A.
      pagePrefix = nextPrefix;
      currentParams = nextParams;
      nextPrefix = method;
      nextParams = params;
   }

   private void request(String url, LinkParam[] params)
   {
      // Clears every earlier result first, so the getters give null until handle reads this job's
      // answer.
      pageItems = null;
      errorMessage = purgeStatus = sendStatus = null;
      // Every job is a POST with no name or target.
      startLoad(url, null, null, params, "POST");
   }

   private void showImage(String prefix)
   {
      String src = getCurrentPageUrl();
      // Does nothing when no page is shown; otherwise sets the referrer and loads the prefix
      // followed by the page URL, e.g. "ocr:" and then the URL.
      if (src != null)
      {
         setReferrer();
         load(prefix + src);
      }
   }

   private static void addParam(Vector params, String name, String value)
   {
      if (value != null)
      {
         params.addElement(new LinkParam(name, value));
      }
   }

   private static String formatAddresses(EmailAddress[] addresses)
   {
      // Null stays null so addParam drops the field; otherwise the addresses are joined with a
      // comma and a space.
      if (addresses == null)
      {
         return null;
      }
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < addresses.length; i++)
      {
         buffer.append((i == 0) ? "" : ", ").append(addresses[i].toString());
      }
      return buffer.toString();
   }
}
