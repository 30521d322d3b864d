/*
 * Holds PDF417 extra metadata that Pdf417Reader attaches to a Result under PDF417_EXTRA_METADATA;
 * fields are filled through setters, and only the last-segment flag is readable here.
 */
package app.pdf417;

public final class Pdf417Metadata {
   private int segmentIndex;
   private String fileId;
   private boolean lastSegment;
   private String sender;
   private String addressee;
   private String fileName;
   private int[] optionalData;
   /**
    * checksum, fileSize, timestamp and segmentCount start at -1 and keep it until their setter is
    * called, while the other fields start at Java defaults (0, false, null).
    */
   private int checksum = -1;
   private long fileSize = -1L;
   private long timestamp = -1L;
   private int segmentCount = -1;

   public boolean isLastSegment() {
      return lastSegment;
   }

   public void setAddressee(String addressee) {
      this.addressee = addressee;
   }

   public void setSegmentCount(int segmentCount) {
      this.segmentCount = segmentCount;
   }

   public void setFileId(String fileId) {
      this.fileId = fileId;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public void setFileSize(long fileSize) {
      this.fileSize = fileSize;
   }

   public void setLastSegment(boolean lastSegment) {
      this.lastSegment = lastSegment;
   }

   @Deprecated
   public void setOptionalData(int[] optionalData) {
      this.optionalData = optionalData;
   }

   public void setChecksum(int checksum) {
      this.checksum = checksum;
   }

   public void setSegmentIndex(int index) {
      segmentIndex = index;
   }

   public void setSender(String sender) {
      this.sender = sender;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }
}
