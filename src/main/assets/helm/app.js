// The bundled page in its plainest form: it listens for the events the app dispatches and takes a
// notice that opened the app.
const workspace = document.getElementById('workspace');
const show = (text) => { workspace.textContent = text; };
window.addEventListener('helm-notification', (event) => show('通知：' + event.detail));
window.addEventListener('helm-speech', (event) => show('语音：' + event.detail.kind + ' ' + event.detail.text));
window.addEventListener('helm-push-token', () => {});
const notice = window.HelmNative ? window.HelmNative.takeNotification() : '';
if (notice) show('通知：' + notice);
