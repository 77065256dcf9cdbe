package app.core.data.forum;

import app.core.model.forum.ForumConversation;

/** What the forum screens hand each other: the row last opened. */
public class ForumState {
    public ForumConversation selectedConversation;
}
