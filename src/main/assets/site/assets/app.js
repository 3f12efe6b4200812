// Page functions that VelsaZa calls: gwTab switches sections for the tab bar, gwClose closes an
// open dialog for the back button. The basket lives in this page only.
const basket = [];

function showBasket()
{
	const list = document.getElementById( 'basket-items' );
	list.replaceChildren( ...basket.map( name =>
	{
		const item = document.createElement( 'li' );
		item.textContent = name;
		return item;
	} ) );
	document.querySelector( '[data-basket-count]' ).textContent = basket.length;
}

function gwClose()
{
	const open = document.querySelector( 'dialog[open]' );

	if (!open)
		return false;

	open.close();
	return true;
}

function gwTab( name )
{
	gwClose();

	if (name === 'home')
		window.scrollTo( 0, 0 );
	else if (name === 'menu' || name === 'visit')
		document.getElementById( name ).scrollIntoView();
	else
		document.getElementById( name === 'rewards' ? 'wallet' : 'basket-dialog' ).showModal();
}

document.querySelectorAll( '[data-add]' ).forEach( button => button.addEventListener( 'click', () =>
{
	basket.push( button.dataset.add );
	showBasket();
} ) );

document.querySelectorAll( '[data-close]' ).forEach( button => button.addEventListener( 'click',
	gwClose ) );

document.getElementById( 'basket-empty' ).addEventListener( 'click', () =>
{
	basket.length = 0;
	showBasket();
} );
