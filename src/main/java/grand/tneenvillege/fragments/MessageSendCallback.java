/*
 * Handles the server reply for one queued chat message, holding the fragment and message it was
 * created with. It updates that row's sent flag by id and hands the list update to
 * ChatRefreshRunnable, but only while the fragment still has a view.
 */
package grand.tneenvillege.fragments;

import grand.tneenvillege.models.ChatMessage;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

class MessageSendCallback implements JsonRequestTask.ResponseCallback {
    final ChatFragment fragment;
    final ChatMessage message;
    MessageSendCallback(ChatFragment fragment,ChatMessage message){
        this.fragment=fragment;
        this.message=message;
    }

    // Marks the message sent on success, queues it again otherwise, then resumes polling while the
    // chat is open.
    @Override
    public void onResponse(ServiceResponse response) {

        // A body containing ok counts as success; clearing temp_image drops the stored preview
        // once the upload is done.
        if (response.getBody().contains("ok")) {
            fragment.chatDatabase.execute("update chat set sent=" + 1 + " , temp_image = null where id = " + message.getId());
            if (fragment.getView() != null) fragment.getActivity().runOnUiThread(new ChatRefreshRunnable(this));

        } else {
            fragment.chatDatabase.execute("update chat set sent=" + 0 + " where id = " + message.getId());
        }
        if (fragment.getView() != null) fragment.handler.postDelayed(fragment.pollRunnable, 1000);
    }

}
