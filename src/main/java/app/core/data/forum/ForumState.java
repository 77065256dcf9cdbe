package app.core.data.forum;

import app.core.model.forum.ForumConversation;

/** What the forum screens hand each other: the rows last opened. */
public class ForumState {
    public ForumListItem selectedItem;
    public ForumConversation selectedConversation;
}
