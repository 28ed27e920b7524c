/*
 * Holds one entry of a mail list, or one draft. MailClient.handle sets the list fields directly
 * and feeds each header to setHeader. setHeader stores the header under its lower-cased name and
 * parses from, to, cc and subject into typed fields. A draft is built with the setters instead,
 * and parseAddresses turns an address header into EmailAddress objects.
 */
import java.util.Hashtable;
import java.util.Vector;

class MailItem
{
   // type 1 is a folder, type 2 a message
   protected int id, uid = -1, type = 2;
   protected boolean unread, attachment;
   protected String name;

   private String subject, body;
   private EmailAddress from;
   private EmailAddress[] to, cc, bcc;
   /**
    * Keys are lower-cased names, so a repeated header keeps only its last value.
    */
   private Hashtable headers = new Hashtable();

   int getId()
   {
      return id;
   }

   String getName()
   {
      return name;
   }

   int getType()
   {
      return type;
   }

   boolean hasAttachment()
   {
      return attachment;
   }

   EmailAddress getFrom()
   {
      return from;
   }

   EmailAddress[] getTo()
   {
      return to;
   }

   EmailAddress[] getCc()
   {
      return cc;
   }

   EmailAddress[] getBcc()
   {
      return bcc;
   }

   String getSubject()
   {
      return subject;
   }

   String getBody()
   {
      return body;
   }

   String getHeader(String headerName)
   {
      return (String) headers.get(headerName.toLowerCase());
   }

   void setHeader(String headerName, String value)
   {
      // Lower-casing makes "From" and "FROM" one key, matching getHeader, which lower-cases its
      // argument too.
      String key = headerName.toLowerCase();
      headers.put(key, value);
      if (key.equals("from"))
      {
         EmailAddress[] addresses = parseAddresses(value);
         // Only the first parsed address becomes the sender; a blank value leaves from null.
         from = (addresses == null) ? null : addresses[0];
      }
      else if (key.equals("to"))
      {
         to = parseAddresses(value);
      }
      else if (key.equals("cc"))
      {
         cc = parseAddresses(value);
      }
      else if (key.equals("subject"))
      {
         subject = value;
      }
   }

   void setFrom(EmailAddress from)
   {
      this.from = from;
   }

   void setTo(EmailAddress[] to)
   {
      this.to = to;
   }

   void setCc(EmailAddress[] cc)
   {
      this.cc = cc;
   }

   void setBcc(EmailAddress[] bcc)
   {
      this.bcc = bcc;
   }

   void setSubject(String subject)
   {
      this.subject = subject;
   }

   void setBody(String body)
   {
      this.body = body;
   }

   // Splits an address list at the commas outside quotes; each address is
   // "Name <address>", "\"Name\" <address>" or a bare address
   static EmailAddress[] parseAddresses(String value)
   {
      Vector found = new Vector();
      boolean quoted = false;
      int begin = 0;
      // Running i one past the end and treating that position as a comma flushes the last address
      // without a separate step.
      for (int i = 0; i <= value.length(); i++)
      {
         char ch = (i < value.length()) ? value.charAt(i) : ',';
         if (ch == '"')
         {
            // Commas inside a quoted name therefore don't split the address.
            quoted = !quoted;
         }
         else if ((ch == ',') && !quoted)
         {
            String part = value.substring(begin, i).trim();
            begin = i + 1;
            if (part.length() > 0)
            {
               String name = null;
               // lastIndexOf takes the final brackets, so a "<" inside the name doesn't cut it.
               int open = part.lastIndexOf('<');
               int close = part.lastIndexOf('>');
               if ((open != -1) && (close > open))
               {
                  name = part.substring(0, open).trim();
                  // The length test keeps a lone quote from reaching substring(1, 0), which would
                  // throw.
                  if (name.startsWith("\"") && name.endsWith("\"") &&
                     (name.length() > 1))
                  {
                     name = name.substring(1, name.length() - 1);
                  }
                  // An empty name becomes null, so toString prints only the address.
                  if (name.length() == 0)
                  {
                     name = null;
                  }
                  // E.g. "Ann Lee <x>" gives name "Ann Lee" and address "x"; without brackets the
                  // whole part is the address.
                  part = part.substring(open + 1, close).trim();
               }
               found.addElement(new EmailAddress(part, name));
            }
         }
      }
      // A blank value gives null rather than an empty array, which setHeader tests for.
      if (found.isEmpty())
      {
         return null;
      }
      EmailAddress[] addresses = new EmailAddress[found.size()];
      found.copyInto(addresses);
      return addresses;
   }
}
