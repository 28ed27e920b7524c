/**
 * Holds one saved contact: its record store id, display name and email address, plus the owning
 * viewer.
 */
class Contact
{
   protected int recordId;
   protected String name, address;

   private final GotMailViewer owner;

   protected Contact(GotMailViewer owner, int recordId, String name,
      String address)
   {
      this.owner = owner;
      this.recordId = recordId;
      this.name = name;
      this.address = address;
   }
}
