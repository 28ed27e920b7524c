/**
 * Pairs an address with an optional name; toString prints "name" <address>, or only the address
 * when the name is null or empty.
 */
class EmailAddress
{
   private final String address, name;

   EmailAddress(String address, String name)
   {
      this.address = address;
      this.name = name;
   }

   String getAddress()
   {
      return address;
   }

   String getName()
   {
      return name;
   }

   public String toString()
   {
      if ((name == null) || (name.length() == 0))
      {
         return address;
      }
      return '"' + name + "\" <" + address + '>';
   }
}
