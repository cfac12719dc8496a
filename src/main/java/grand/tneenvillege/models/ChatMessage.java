/*
 * Carries one chat message between a sender id and a receiver id: its text or media references,
 * local paths for files not yet uploaded, delivery and read flags, and playback state for a voice
 * or video clip. Every member is a plain field accessor. Several setters write the same field
 * under different names (time, read, tempImage), so whichever is called last wins. The playback
 * fields are only state to display; nothing here drives or checks them.
 */
package grand.tneenvillege.models;

import grand.tneenvillege.ImageHolder;

/**
 * One chat message, as kept in the local "chat" table. The location is "lat|lng|type". The
 * status is the sent flag (1 once delivered), the local image is the temporary image shown
 * until the upload is done, the type id is the product id of a product card, the date is
 * the shown time, and seen is read. The duration is the clip length (the seek bar maximum);
 * the progress text is the played time ("m:s").
 */
public class ChatMessage {

  private int id;
  private String message;
  private String image;
  private String voice;
  /**
   * Written only through setVideo; no getter reads it back here.
   */
  private String video;
  private String location;
  private int senderId;
  private int receiverId;
  private String localImagePath;
  private String localVoicePath;
  private String createdTime;
  /**
   * setTime and setDate both write this field, so a message filled through both keeps only the
   * later value.
   */
  private String time;
  /**
   * Read back through getStatus. It is an int rather than a boolean, so any value the setter
   * receives passes through unchanged.
   */
  private int sent;
  /**
   * One field sits behind getTempImage and getLocalImage and behind setTempImage and
   * setImageHolder, so all four act on the same holder.
   */
  private ImageHolder tempImage;
  /**
   * Read only as getTypeId; there is no getProductId.
   */
  private int productId;
  /**
   * unread, read and received are independent fields with setters only. Setting one does not
   * change the others, and setRead and setSeen both write read.
   */
  private boolean unread;
  private boolean read;
  private boolean received;
  private boolean playing;
  /**
   * Nothing here keeps progress within 0..duration or keeps progressText in step with progress;
   * the caller has to update them together.
   */
  private double progress;
  private double duration;
  private String progressText;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getVoice() {
    return voice;
  }

  public void setVoice(String voice) {
    this.voice = voice;
  }

  public void setVideo(String video) {
    this.video = video;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public int getSenderId() {
    return senderId;
  }

  public void setSenderId(int senderId) {
    this.senderId = senderId;
  }

  public int getReceiverId() {
    return receiverId;
  }

  public void setReceiverId(int receiverId) {
    this.receiverId = receiverId;
  }

  public String getLocalImagePath() {
    return localImagePath;
  }

  public void setLocalImagePath(String localImagePath) {
    this.localImagePath = localImagePath;
  }

  public String getLocalVoicePath() {
    return localVoicePath;
  }

  public void setLocalVoicePath(String localVoicePath) {
    this.localVoicePath = localVoicePath;
  }

  public String getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(String createdTime) {
    this.createdTime = createdTime;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setDate(String date) {
    this.time = date;
  }

  public int getStatus() {
    return sent;
  }

  public void setSent(int sent) {
    this.sent = sent;
  }

  public ImageHolder getTempImage() {
    return tempImage;
  }

  public ImageHolder getLocalImage() {
    return tempImage;
  }

  public void setTempImage(ImageHolder tempImage) {
    this.tempImage = tempImage;
  }

  public void setImageHolder(ImageHolder imageHolder) {
    this.tempImage = imageHolder;
  }

  public int getTypeId() {
    return productId;
  }

  public void setProductId(int productId) {
    this.productId = productId;
  }

  public void setUnread(boolean unread) {
    this.unread = unread;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public void setSeen(boolean seen) {
    this.read = seen;
  }

  public void setReceived(boolean received) {
    this.received = received;
  }

  /**
   * A plain flag; nothing here stops two messages from both being marked as playing.
   */
  public boolean isPlaying() {
    return playing;
  }

  public void setPlaying(boolean playing) {
    this.playing = playing;
  }

  public double getProgress() {
    return progress;
  }

  public void setProgress(double progress) {
    this.progress = progress;
  }

  public double getDuration() {
    return duration;
  }

  public void setDuration(double duration) {
    this.duration = duration;
  }

  public String getProgressText() {
    return progressText;
  }

  public void setProgressText(String progressText) {
    this.progressText = progressText;
  }
}
