/*
 * Runs on the UI thread after a successful upload, flagging the message sent in the fragment's
 * list and redrawing the chat.
 */
package grand.tneenvillege.fragments;

class ChatRefreshRunnable implements Runnable{
    final MessageSendCallback callback;
    ChatRefreshRunnable(MessageSendCallback callback){

        this.callback=callback;
    }

    @Override
    public void run() {
        callback.fragment.markMessageSent(callback.message.getId());
        callback.fragment.chatAdapter.notifyDataSetChanged();
    }
}
