package pt.teldenex.Fastories.classes;

/**
 * Payload of a follow request: who asks to follow whom. It holds the same two users as a follow.
 */
public class NotificationRequestFollow extends NotificationFollow {
}
