/**
 * Doubly linked list of sprites, with a current cursor for stepping through entries and a marked
 * end for a run built by pushMarked.
 */
public final class SpriteList
{
	// Position of the linked list entry being updated
	private Sprite current, marked;

	// Head of list
	private Sprite head;

	// Tail of list
	private Sprite tail;

/**
 * Moves the current sprite to the end of the list and steps to the next one
 */
	public final Sprite advance()
	{
		// With no current sprite the list is left as it is and null is returned.
		Sprite s = null;
		if (current != null)
		{
			// The following sprite loses its back link so it can start the run still to be
			// visited.
			if (current.getNext() != null)
				current.getNext().setPrev(null);

			Sprite next = current.getNext();
			current.setNext(null);

			if (tail != null)
			{
				current.setPrev(tail);
				tail.setNext(current);
			}

			tail = current;

			if (head == null)
				head = current;

			// The mark is dropped if it pointed at the sprite being moved.
			if (marked == current)
				marked = null;

			s = current;
			current = next;
		}
		return s;
	}

/**
 * Moves the current sprite to the front of the list and steps to the next one
 */
	public final Sprite retreat()
	{
		Sprite s = null;
		if (current != null)
		{
			if (current.getNext() != null)
				current.getNext().setPrev(null);

			Sprite next = current.getNext();
			current.setPrev(null);
			current.setNext(head);

			if (head != null)
			{
				head.setPrev(current);
			}

			head = current;

			if (tail == null)
				tail = current;

			if (marked == current)
				marked = null;

			s = current;
			current = next;
		}
		return s;
	}

/**
 * Adds a sprite to the end of the list
 */
	public final void append(Sprite s)
	{
		s.setNext(null);

		if (tail != null)
		{
			s.setPrev(tail);
			tail.setNext(s);
		}

		tail = s;

		if (head == null)
			head = s;
	}

/**
 * Move a sprite to mark position
 */
	public final void pushMarked(Sprite s)
	{
		// If there is a previous, unlink it
		if (s.getPrev() != null)
			s.getPrev().setNext(s.getNext());

		// If there is a next, unlink it
		if (s.getNext() != null)
			s.getNext().setPrev(s.getPrev());

		// If its currently at head, reset head
		if (head == s)
			head = s.getNext();

		// If its currently at tail, reset tail
		if (tail == s)
			tail = s.getPrev();

		// Sprite has no next entry now
		s.setNext(null);

		// Splice of remaining sprites
		if (current == null)
		{
			// With no current sprite the pushed one becomes current.
			current = s;
			s.setPrev(null);
		}

		// Splice marked sprites
		if (marked != null)
		{
			s.setPrev(marked);
			marked.setNext(s);
		}
		else
		{
			s.setPrev(null);
		}

		// This would become marked
		marked = s;
	}

	public final Sprite getHead()
	{
		return head;
	}

	public final int count()
	{
		int i = 0;
		// Walks from head on every call, so the cost grows with list length.
		for (Sprite s = getHead(); s != null; s = s.getNext())
			i++;
		return i;
	}
}
