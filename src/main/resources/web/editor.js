// The editor page: lists the animations, opens one as JSON, and saves or deletes it through the editor's API.
const $ = (id) => document.getElementById(id);

function show(text, isError) {
  $('status').textContent = text;
  $('status').className = isError ? 'error' : '';
}

// Writes need the X-ItemFlex header, which the server requires against cross-site form posts.
async function api(method, path, body) {
  const options = { method, headers: method === 'GET' ? {} : { 'X-ItemFlex': '1' }, body };
  const response = await fetch('/api/' + path, options);
  const data = await response.json().catch(() => ({}));
  if (response.status === 401) {
    throw new Error('Your session has expired. Run /itemflex editor in game for a new link.');
  }
  if (!response.ok) throw new Error(data.error || 'Request failed (' + response.status + ').');
  return data;
}

async function loadList() {
  const list = await api('GET', 'animations');
  $('animations').replaceChildren(...list.map((animation) => {
    const row = document.createElement('tr');
    for (const value of [animation.name, animation.permission || '(everyone)', animation.priority, animation.duration]) {
      row.appendChild(document.createElement('td')).textContent = value;
    }
    const open = row.appendChild(document.createElement('td')).appendChild(document.createElement('button'));
    open.textContent = 'Open';
    open.addEventListener('click', () => openAnimation(animation.name).catch((e) => show(e.message, true)));
    return row;
  }));
}

async function openAnimation(name) {
  const animation = await api('GET', 'animations/' + encodeURIComponent(name));
  $('name').value = name;
  $('json').value = JSON.stringify(animation, null, 2);
  show('Opened ' + name + '.');
}

async function save() {
  const name = $('name').value.trim();
  const result = await api('PUT', 'animations/' + encodeURIComponent(name), $('json').value);
  $('json').value = JSON.stringify(result.animation, null, 2);
  show('Saved ' + name + '.' + (result.warnings.length ? '\nCorrected:\n' + result.warnings.join('\n') : ''));
  await loadList();
}

async function remove() {
  const name = $('name').value.trim();
  if (!confirm('Delete ' + name + '?')) return;
  await api('DELETE', 'animations/' + encodeURIComponent(name));
  show('Deleted ' + name + '.');
  await loadList();
}

$('save').addEventListener('click', () => save().catch((e) => show(e.message, true)));
$('delete').addEventListener('click', () => remove().catch((e) => show(e.message, true)));

api('GET', 'session')
  .then((session) => {
    $('session').textContent = 'Signed in as ' + session.player + '. '
      + (session.canEditCommands ? 'You may change command events.' : 'You may not change command events.');
    return loadList();
  })
  .catch((e) => show(e.message, true));
